// Replaces the BLE SDK com.xtremeprog.sdk.ble: the IBle that BleService creates, done on Android's
// own Bluetooth API (the adapter's LE scan, BluetoothDevice.connectGatt and BluetoothGatt).
package com.xtremeprog.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AndroidBle implements IBle {
    /** The client characteristic configuration descriptor, which turns notifications on and off. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleService service;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** Open GATT connections by device address. */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<String, BluetoothGatt>();

    AndroidBle(BleService service) {
        this.service = service;
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Bundle extras = new Bundle();
            extras.putParcelable(BleService.EXTRA_DEVICE, device);
            extras.putByteArray(BleService.EXTRA_SCAN_RECORD, scanRecord);
            service.broadcast(BleService.BLE_DEVICE_FOUND, extras);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                service.broadcast(BleService.BLE_GATT_CONNECTED, address);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatts.remove(address, gatt);
                gatt.close();
                service.broadcast(BleService.BLE_GATT_DISCONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            report(gatt, status, BleService.BLE_SERVICE_DISCOVERED, new Bundle());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            report(gatt, status, BleService.BLE_CHARACTERISTIC_READ, value(c.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            report(gatt, BluetoothGatt.GATT_SUCCESS, BleService.BLE_CHARACTERISTIC_CHANGED,
                    value(c.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            report(gatt, status, BleService.BLE_CHARACTERISTIC_WRITE, new Bundle());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            Bundle extras = new Bundle();
            extras.putBoolean(BleService.EXTRA_VALUE,
                    !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
            report(gatt, status, BleService.BLE_CHARACTERISTIC_NOTIFICATION, extras);
        }
    };

    private static Bundle value(byte[] value) {
        Bundle extras = new Bundle();
        extras.putByteArray(BleService.EXTRA_VALUE, value);
        return extras;
    }

    /** Broadcasts the action with the device's address, or request_failed when status is not success. */
    private void report(BluetoothGatt gatt, int status, String action, Bundle extras) {
        extras.putString(BleService.EXTRA_ADDR, gatt.getDevice().getAddress());
        service.broadcast(status == BluetoothGatt.GATT_SUCCESS ? action
                : BleService.BLE_REQUEST_FAILED, extras);
    }

    @Override
    public boolean adapterEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void startScan() {
        if (adapter == null) {
            service.broadcast(BleService.BLE_NO_BT_ADAPTER, new Bundle());
        } else if (!service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            service.broadcast(BleService.BLE_NOT_SUPPORTED, new Bundle());
        } else {
            adapter.startLeScan(scanCallback);
        }
    }

    @Override
    public void stopScan() {
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }

    @Override
    public void requestConnect(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatts.put(address, device.connectGatt(service, false, gattCallback));
    }

    @Override
    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) {
            service.broadcast(BleService.BLE_REQUEST_FAILED, address);
        } else {
            gatt.disconnect();
        }
    }

    @Override
    public List<BleGattService> getServices(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) {
            return null;
        }
        List<BleGattService> list = new ArrayList<BleGattService>();
        for (BluetoothGattService s : gatt.getServices()) {
            list.add(new BleGattService(s));
        }
        return list;
    }

    @Override
    public BleGattService getService(String address, UUID uuid) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattService s = gatt == null ? null : gatt.getService(uuid);
        return s == null ? null : new BleGattService(s);
    }

    @Override
    public void requestReadCharacteristic(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null || !gatt.readCharacteristic(characteristic.characteristic)) {
            service.broadcast(BleService.BLE_REQUEST_FAILED, address);
        }
    }

    @Override
    public void requestWriteCharacteristic(String address, BleGattCharacteristic characteristic,
                                           String remark) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null || !gatt.writeCharacteristic(characteristic.characteristic)) {
            service.broadcast(BleService.BLE_REQUEST_FAILED, address);
        }
    }

    @Override
    public void requestCharacteristicNotification(String address, BleGattCharacteristic characteristic) {
        requestNotification(address, characteristic.characteristic, true);
    }

    @Override
    public void requestStopNotification(String address, BleGattCharacteristic characteristic) {
        requestNotification(address, characteristic.characteristic, false);
    }

    /** Turns notifications on or off locally, then on the device through its 0x2902 descriptor. */
    private void requestNotification(String address, BluetoothGattCharacteristic c, boolean enable) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
        if (gatt == null || d == null || !gatt.setCharacteristicNotification(c, enable)
                || !d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                || !gatt.writeDescriptor(d)) {
            service.broadcast(BleService.BLE_REQUEST_FAILED, address);
        }
    }
}
