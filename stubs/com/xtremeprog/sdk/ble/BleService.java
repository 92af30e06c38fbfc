// Replaces the BLE SDK com.xtremeprog.sdk.ble: the bound service that owns the IBle and reports
// every result as a broadcast "com.xtremeprog.sdk.ble.<name>" with the extras below.
package com.xtremeprog.sdk.ble;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class BleService extends Service {
    static final String BLE_NOT_SUPPORTED = "com.xtremeprog.sdk.ble.not_supported";
    static final String BLE_NO_BT_ADAPTER = "com.xtremeprog.sdk.ble.no_bt_adapter";
    static final String BLE_DEVICE_FOUND = "com.xtremeprog.sdk.ble.device_found";
    static final String BLE_GATT_CONNECTED = "com.xtremeprog.sdk.ble.gatt_connected";
    static final String BLE_GATT_DISCONNECTED = "com.xtremeprog.sdk.ble.gatt_disconnected";
    static final String BLE_SERVICE_DISCOVERED = "com.xtremeprog.sdk.ble.service_discovered";
    static final String BLE_CHARACTERISTIC_READ = "com.xtremeprog.sdk.ble.characteristic_read";
    static final String BLE_CHARACTERISTIC_CHANGED = "com.xtremeprog.sdk.ble.characteristic_changed";
    static final String BLE_CHARACTERISTIC_NOTIFICATION = "com.xtremeprog.sdk.ble.characteristic_notification";
    static final String BLE_CHARACTERISTIC_WRITE = "com.xtremeprog.sdk.ble.characteristic_write";
    static final String BLE_REQUEST_FAILED = "com.xtremeprog.sdk.ble.request_failed";

    static final String EXTRA_DEVICE = "DEVICE";
    static final String EXTRA_SCAN_RECORD = "SCAN_RECORD";
    static final String EXTRA_ADDR = "ADDRESS";
    static final String EXTRA_VALUE = "VALUE";

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private IBle ble;

    @Override
    public void onCreate() {
        super.onCreate();
        ble = new AndroidBle(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public IBle getBle() {
        return ble;
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BLE_NOT_SUPPORTED, BLE_NO_BT_ADAPTER, BLE_DEVICE_FOUND,
                BLE_GATT_CONNECTED, BLE_GATT_DISCONNECTED, BLE_SERVICE_DISCOVERED,
                BLE_CHARACTERISTIC_READ, BLE_CHARACTERISTIC_CHANGED,
                BLE_CHARACTERISTIC_NOTIFICATION, BLE_CHARACTERISTIC_WRITE, BLE_REQUEST_FAILED}) {
            filter.addAction(action);
        }
        return filter;
    }

    void broadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        sendBroadcast(intent);
    }

    void broadcast(String action, String address) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_ADDR, address);
        broadcast(action, extras);
    }
}
