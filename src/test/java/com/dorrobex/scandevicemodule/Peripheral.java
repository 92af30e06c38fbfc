// Stands in for the BLE devices: plays one peripheral on Robolectric's Bluetooth shadows.
package com.dorrobex.scandevicemodule;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class Peripheral {
    static final String GENERIC_ACCESS = "00001800-0000-1000-8000-00805F9B34FB";
    static final String DEVICE_NAME = "00002A00-0000-1000-8000-00805F9B34FB";
    static final String BATTERY = "0000180F-0000-1000-8000-00805F9B34FB";
    static final String BATTERY_LEVEL = "00002A19-0000-1000-8000-00805F9B34FB";
    /** A vendor's data service and characteristic, which Utils does not name. */
    static final String DATA = "0000FFE0-0000-1000-8000-00805F9B34FB";
    static final String DATA_VALUE = "0000FFE1-0000-1000-8000-00805F9B34FB";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private BluetoothGatt gatt;

    /** A sensor with the usual three services: generic access, battery and its data. */
    static Peripheral sensor(String address, String name) {
        return new Peripheral(address, name).service(GENERIC_ACCESS, DEVICE_NAME)
                .service(BATTERY, BATTERY_LEVEL).service(DATA, DATA_VALUE);
    }

    Peripheral(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Accepts every connection and offers its services on it.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services) {
                shadowOf(newGatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    shadowOf(newGatt).allowCharacteristicNotification(c);
                }
            }
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /** Adds a service whose characteristics can be read, written and notified. */
    Peripheral service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String charUuid : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(charUuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        services.add(service);
        return this;
    }

    /** Shows up in every running LE scan, with its name in the scan record. */
    void advertise() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** The value that a read of that characteristic answers with. */
    void hold(String service, String characteristic, byte[] value) {
        characteristic(service, characteristic).setValue(value);
    }

    /** The bytes last written to the device. */
    byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Sends a changed value, as a device does only while notifications are on. */
    void send(String service, String characteristic, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(service, characteristic);
        if (Arrays.equals(c.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            c.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
    }

    /** Drops the connection from the device's side. */
    void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private BluetoothGattCharacteristic characteristic(String service, String characteristic) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(UUID.fromString(service))) {
                return s.getCharacteristic(UUID.fromString(characteristic));
            }
        }
        return null;
    }
}
