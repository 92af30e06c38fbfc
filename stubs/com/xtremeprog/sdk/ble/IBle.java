// Replaces the BLE SDK com.xtremeprog.sdk.ble: what a module asks of Bluetooth Low Energy.
// Results arrive as BleService's broadcasts.
package com.xtremeprog.sdk.ble;

import java.util.List;
import java.util.UUID;

public interface IBle {
    boolean adapterEnabled();

    void startScan();

    void stopScan();

    void requestConnect(String address);

    void disconnect(String address);

    /** The device's discovered services, or null when it has no GATT connection. */
    List<BleGattService> getServices(String address);

    /** The device's service with that UUID, or null when absent. */
    BleGattService getService(String address, UUID uuid);

    void requestReadCharacteristic(String address, BleGattCharacteristic characteristic);

    void requestCharacteristicNotification(String address, BleGattCharacteristic characteristic);

    void requestStopNotification(String address, BleGattCharacteristic characteristic);

    void requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);
}
