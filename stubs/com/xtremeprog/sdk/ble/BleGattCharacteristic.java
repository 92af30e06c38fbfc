// Replaces the BLE SDK com.xtremeprog.sdk.ble: a GATT characteristic, wrapping Android's.
package com.xtremeprog.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class BleGattCharacteristic {
    final BluetoothGattCharacteristic characteristic;

    BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public UUID getUuid() {
        return characteristic.getUuid();
    }

    /** The value that the next write request sends. */
    public void setValue(byte[] value) {
        characteristic.setValue(value);
    }
}
