/*
 * Exposes Bluetooth LE scanning, connection, read, write and notification to JavaScript through a
 * web-view module. The constructor binds BleService and registers a broadcast receiver. Each
 * jsmethod_ call stores its UZModuleContext and sends requests through IBle. The service's
 * broadcasts are routed by onReceive back to those stored contexts as JSON with a status of
 * SUCCESS (0) or STOP (1). The device list given to connect is shared by stopConnect, notify and
 * stopNotify, so connect has to come first. Notification values are buffered per device id in data
 * until stopNotify returns them, and onClean unregisters the receiver and unbinds the service.
 */
package com.dorrobex.scandevicemodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.xtremeprog.sdk.ble.BleGattCharacteristic;
import com.xtremeprog.sdk.ble.BleGattService;
import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.IBle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanDeviceModule extends UZModule {
    /**
     * Delay before scanLeDevice's posted runnable calls stopScan, which ends the scan and sends
     * the final STOP reply.
     */
    private static final long SCAN_PERIOD = 10000L; // 10 seconds
    private final static int REQUEST_ENABLE_BT = 1;
    // 列表名字
    private final String LIST_NAME = "NAME";
    // 列表uuid
    private final String LIST_UUID = "UUID";
    // 列表子项
    private final String CharaData = "CharaData";
    /**
     * Status codes put in the "status" field of every JSON reply to JavaScript. SUCCESS marks a
     * result and STOP marks an end or a failure.
     */
    private final int SUCCESS = 0;
    private final int STOP = 1;
    /**
     * Set from the connect call's options. When false, makeText shows nothing, so every toast in
     * this class depends on it.
     */
    private boolean showToast = false;
    /**
     * Set by notify. When true, each changed value goes straight to the notify caller; when false,
     * values are buffered in data for stopNotify.
     */
    private boolean notifyNow = false;

    public ScanDeviceModule(UZWebView webView) {
        super(webView);
        mHandler = new Handler();
        // Binding completes asynchronously. mService and mBle are filled in by mServiceConnection,
        // and each jsmethod guards its BLE requests with a null check on mBle.
        Intent bindIntent = new Intent(getContext(), BleService.class);
        getContext().bindService(bindIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // The receiver gets the BLE actions in BleService's filter, and onReceive dispatches on
        // the action string.
        getContext().registerReceiver(mBleReceiver,
                BleService.getIntentFilter());
        if (mBle != null && !mBle.adapterEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent,
                    REQUEST_ENABLE_BT);
        }
    }

    private BleService mService;
    private IBle mBle;
    private Handler mHandler;
    private BleGattCharacteristic mCharacteristic;
    // scan devices cmnd
    private UZModuleContext scanModuleContext;
    // connect
    private UZModuleContext connectedModuleContext;
    private UZModuleContext disConnectedModuleContext;
    // notifyCha
    private UZModuleContext notifyModuleContext;
    // stopNotifyCha
    private UZModuleContext stopNotifyModuleContext;
    // readCha
    private UZModuleContext readModuleContext;
    // writeCha
    private UZModuleContext writeModuleContext;

    /**
     * Device list from the latest connect call. Each entry needs an "addr", and notification
     * buffering also reads its "id". It is replaced, not merged, by each connect.
     */
    private JSONArray devices = new JSONArray();
    /**
     * Buffered notification values keyed by device id, each an array of {hex, name} objects.
     * stopNotify adds a status, sends it and replaces it with an empty object.
     */
    private JSONObject data = new JSONObject();
    /**
     * Addresses from devices whose services have been discovered. When its size equals
     * devices.length(), every listed device is treated as connected.
     */
    private Set<String> listConnStatus = new HashSet<String>();

    /**
     * Supplies mService and mBle once the bound BleService connects. If the adapter is off at that
     * point, the user is asked to enable Bluetooth.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            mService = ((BleService.LocalBinder) rawBinder).getService();
            mBle = mService.getBle();
            if (mBle != null && !mBle.adapterEnabled())
                startActivityForResult(new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);

        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };
    /**
     * Runs for each broadcast from BleService and answers whichever stored context matches the
     * event. Events with no stored context only toast or log.
     */
    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.xtremeprog.sdk.ble.not_supported".equals(action)) {
                // The reply is posted to the UI thread, and it ends the scan caller's stream with
                // STOP and an explanatory message.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (scanModuleContext != null) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("status", STOP);
                                obj.put("msg", "系统不支持你的蓝牙模块，请联系客服解决这个问题");
                                scanModuleContext.success(obj, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        makeText("Ble not support");
                    }
                });
            } else if ("com.xtremeprog.sdk.ble.gatt_connected".equals(action)) {
                makeText("连接成功");
            } else if ("com.xtremeprog.sdk.ble.gatt_disconnected".equals(action)) {
                // The disconnected address is used to drop the device from listConnStatus and is
                // echoed to the connect caller.
                final String address = intent.getExtras().getString(
                        "ADDRESS");

                // connectedModuleContext stays set after connect. Every disconnection, including
                // one asked for by stopConnect, therefore also answers the connect caller with
                // STOP and the address.
                if (connectedModuleContext != null) {
                    makeText("连接失败");
                    JSONObject obj = new JSONObject();
                    try {
                        listConnStatus.remove(address);
                    } catch (Exception e) {
                    }
                    try {
                        obj.put("status", STOP);
                        obj.put("addr", address);
                        connectedModuleContext.success(obj, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Each disconnected device sends one STOP to the stopConnect caller. Disconnecting
                // three devices gives three replies.
                if (disConnectedModuleContext != null) {
                    try {
                        listConnStatus.remove(address);
                    } catch (Exception e) {
                    }
                    makeText("关闭连接");
                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("status", STOP);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    disConnectedModuleContext.success(obj, false);
                }
            } else if ("com.xtremeprog.sdk.ble.service_discovered"
                    .equals(action)) {
                String address = intent.getExtras().getString(
                        "ADDRESS");
                if (!TextUtils.isEmpty(address)) {
                    // Turns the discovered services into a list of name/UUID maps that is sent to
                    // JavaScript.
                    final ArrayList<HashMap<String, Object>> gattServiceData = displayGattServices(mBle
                            .getServices(address));
                    // The connect caller is answered only when exactly three services are
                    // discovered. With any other count the device is not added to listConnStatus
                    // and no reply is sent.
                    if (gattServiceData.size() == 3) {
                        if (connectedModuleContext != null) {
                            JSONObject obj = new JSONObject();
                            JSONArray objArray = new JSONArray(gattServiceData);
                            // Only an address that is listed in devices is counted, so a stray
                            // discovery cannot make the count match devices.length().
                            for (int i = 0; i < devices.length(); i++) {
                                try {
                                    if (devices.getJSONObject(i)
                                            .getString("addr").equals(address)) {
                                        // An address counts as connected only if it appears in the
                                        // device list from the latest connect call, which clears
                                        // the set. gatt_disconnected removes an address.
                                        listConnStatus.add(address);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                            try {
                                obj.put("status", SUCCESS);
                                obj.put("addr", address);
                                obj.put("list", objArray);
                                Log.e("xxxx",
                                        address + "" + listConnStatus.size());
                                connectedModuleContext.success(obj, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if ("com.xtremeprog.sdk.ble.device_found".equals(action)) {
                // Every found device is forwarded to the scan caller with its name, address and
                // bond state. The raw scan record is only logged as hex.
                Bundle extras = intent.getExtras();
                final BluetoothDevice device = extras
                        .getParcelable("DEVICE");
                Log.e("xxxx",
                        new String(Hex.encodeHex(extras
                                .getByteArray("SCAN_RECORD"))));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (scanModuleContext != null) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("status", SUCCESS);
                                obj.put("name", device.getName());
                                obj.put("addr", device.getAddress());
                                obj.put("bondState", device.getBondState());
                                makeText(obj.toString());
                                scanModuleContext.success(obj, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            } else if ("com.xtremeprog.sdk.ble.no_bt_adapter".equals(action)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        makeText("No bluetooth adapter");
                    }
                });
            } else if ("com.xtremeprog.sdk.ble.characteristic_read"
                    .equals(action)
                    || "com.xtremeprog.sdk.ble.characteristic_changed"
                    .equals(action)) {

                Bundle extras = intent.getExtras();
                byte[] val = extras.getByteArray("VALUE");
                // The value bytes are shown both as a platform-charset string and as hex. For
                // example, {0x41, 0x42} gives "AB====0x4142".
                makeText(new String(val) + "====" + "0x"
                        + new String(Hex.encodeHex(val)));
                final String address = intent.getExtras().getString(
                        "ADDRESS");

                // The read caller receives both read results and changed notifications, so once
                // read has been called, later notifications reach it too.
                if (readModuleContext != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("status", SUCCESS);
                        // For the bytes {0x41, 0x42}, ascall is "AB" and hex is "0x4142".
                        obj.put("ascall", new String(val));
                        obj.put("addr", address);
                        obj.put("hex", "0x" + new String(Hex.encodeHex(val)));
                        readModuleContext.success(obj, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (notifyModuleContext != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("hex", "0x" + new String(Hex.encodeHex(val)));
                        obj.put("name", extras.getString("ADDRESS"));
                        // In immediate mode, each changed value is sent at once as {hex, name},
                        // with the sender's address under name.
                        if (notifyNow) {
                            notifyModuleContext.success(obj, false);
                        } else {
                            // Values are buffered only while every listed device is connected. If
                            // any device is missing, the buffer is discarded so that stopNotify
                            // does not return a partial set.
                            if (listConnStatus.size() == devices.length()) {
                                // Group the value under the id of the device it came from
                                String id = "";
                                // The id comes from the devices entry with a matching address. For
                                // an address not in the list, id stays "" and the value is grouped
                                // under the key "".
                                for (int i = 0; i < devices.length(); i++) {
                                    JSONObject jo = devices.getJSONObject(i);
                                    if (jo.getString("addr").equals(extras.getString("ADDRESS"))) {
                                        id = jo.getString("id");
                                    }
                                }
                                // getJSONArray throws when the id has no array yet, and the null
                                // check then starts a new array for that id.
                                JSONArray curArray = null;
                                try {
                                    curArray = data.getJSONArray(id);
                                } catch (Exception e) {
                                }
                                if (curArray == null) {
                                    curArray = new JSONArray();
                                }
                                curArray.put(obj);
                                data.put(id, curArray);
                                try {
                                    Log.e("eeee", data.getJSONArray("head").length() + "=" + data.getJSONArray("knee").length() + "=" + data.getJSONArray("font").length() + "=");
                                    return;
                                } catch (Exception e) {

                                }
                            } else {
                                // A device is not connected, so anything buffered so far is
                                // dropped.
                                data = new JSONObject();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if ("com.xtremeprog.sdk.ble.characteristic_indication"
                    .equals(action)) {
                makeText("Indication state changed");
            } else if ("com.xtremeprog.sdk.ble.characteristic_notification"
                    .equals(action)) {
                Log.e("ffff", "aaaa");
                makeText("Notification state changed!");
                Bundle extras = intent.getExtras();
                // The VALUE extra is a boolean notification state. When it is true and a
                // stopNotify context is stored, that context gets a reply.
                boolean notifyStarted = extras.getBoolean("VALUE");
                if (notifyStarted) {
                    if (stopNotifyModuleContext != null) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("status", "SUCCESS");
                            stopNotifyModuleContext.success(obj, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    makeText("Start Notify");
            } else if ("com.xtremeprog.sdk.ble.characteristic_write"
                    .equals(action)) {
                // A completed characteristic write answers the write caller with SUCCESS.
                makeText("写入成功");
                if (writeModuleContext != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("status", SUCCESS);
                        writeModuleContext.success(obj, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("com.xtremeprog.sdk.ble.request_failed".equals(action)) {
                // A failed request only shows a toast, and no stored context is answered.
                makeText("请求写入失败");
            }
        }
    };

    /**
     * Stops the BLE scan and ends the scan caller's stream with STOP and a completion message.
     * Nothing happens while mBle is null.
     */
    private void stopScan() {
        if (mBle != null) {
            mBle.stopScan();
            if (scanModuleContext != null) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("status", STOP);
                    jo.put("msg", "搜索完成");
                    scanModuleContext.success(jo, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call first removes the delayed stop that an earlier scan posted, so a later scan, stop
     * or clean is not ended or answered again by it.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBle != null) {
            mHandler.removeCallbacksAndMessages(null);
            // Starting a scan posts a stop SCAN_PERIOD (10 s) ahead, so a scan with no stop call
            // ends by itself.
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                }, SCAN_PERIOD);

                if (mBle != null) {
                    mBle.startScan();
                }
            } else {
                stopScan();
            }
        }
    }

    /**
     * Iterates through the supported GATT Services/Characteristics and
     * collects their names and UUIDs.
     *
     * @param gattServices GATT Services for the connected device.
     * @return device's characteristics ArrayList
     */
    private ArrayList<HashMap<String, Object>> displayGattServices(
            List<BleGattService> gattServices) {
        // Each service becomes a map holding NAME, UUID and CharaData, and CharaData is a list of
        // NAME/UUID maps, one for each characteristic.
        ArrayList<HashMap<String, Object>> gattServiceData;

        // A null service list gives null instead of an empty list.
        if (gattServices == null)
            return null;

        gattServiceData = new ArrayList<HashMap<String, Object>>();

        for (BleGattService gattService : gattServices) {
            HashMap<String, Object> currentServiceData = new HashMap<String, Object>();
            // UUIDs are upper-cased before lookup, so the keys in the name tables must be
            // upper-case. Unknown services get a fixed placeholder name.
            String uuid = gattService.getUuid().toString()
                    .toUpperCase(Locale.getDefault());
            currentServiceData.put(LIST_NAME,
                    Utils.BLE_SERVICES.containsKey(uuid) ? Utils.BLE_SERVICES.get(uuid)
                            : "未知设备");
            currentServiceData.put(LIST_UUID, uuid);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BleGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            // Loops through available Characteristics.
            for (BleGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString()
                        .toUpperCase(Locale.getDefault());
                // Unknown characteristics get their own placeholder name, and the UUID is kept
                // whether or not it is known.
                currentCharaData.put(LIST_NAME,
                        Utils.BLE_CHARACTERISTICS.containsKey(uuid) ? Utils.BLE_CHARACTERISTICS
                                .get(uuid) : "未知属性");
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
            }
            currentServiceData.put(CharaData, gattCharacteristicGroupData);
            gattServiceData.add(currentServiceData);
        }

        return gattServiceData;

    }

    /**
     * <p>
     * 搜索设备
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_scan(UZModuleContext moduleContext) {
        // getDefaultAdapter returns null on a device with no Bluetooth adapter.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the scan goes on to the BLE service, which reports no_bt_adapter.
        if (adapter == null || adapter.isEnabled()) {
            makeText("开始查找设备");
            scanModuleContext = moduleContext;
            scanLeDevice(true);
        } else {
            // enable() only starts switching the adapter on. The caller gets STOP with a request
            // to search again, and no scan is started.
            adapter.enable();
            try {
                JSONObject j = new JSONObject();
                j.put("status", STOP);
                j.put("msg", "蓝牙模块已开启,请重新搜索");
                moduleContext.success(j, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * <p>
     * 停止搜索设备
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_stop(UZModuleContext moduleContext) {
        makeText("停止查找设备");
        // The stop caller's context replaces the scan context, so stopScan's final STOP goes to
        // this caller rather than to the one that started the scan.
        scanModuleContext = moduleContext;
        scanLeDevice(false);
    }

    /**
     * <p>
     * 连接设备
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_connect(UZModuleContext moduleContext) {
        // A missing "devices" option becomes an empty list, so later loops over devices do
        // nothing.
        devices = moduleContext.optJSONArray("devices");
        if (devices == null)
            devices = new JSONArray();
        // Clearing the set restarts the count of connected devices for the new list.
        listConnStatus.clear();
        showToast = moduleContext.optBoolean("showToast");
        makeText("连接设备");
        connectedModuleContext = moduleContext;
        if (mBle != null) {
            for (int i = 0; i < devices.length(); i++) {
                try {
                    // One connect request is sent per address. An entry without "addr" is skipped,
                    // and results arrive later as service_discovered or gatt_disconnected
                    // broadcasts.
                    mBle.requestConnect(devices.getJSONObject(i).getString("addr"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * <p>
     * 关闭连接
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_stopConnect(UZModuleContext moduleContext) {
        makeText("关闭连接设备");
        // Disconnects every address from the latest connect call, whatever options this call
        // carries.
        disConnectedModuleContext = moduleContext;
        if (mBle != null) {
            for (int i = 0; i < devices.length(); i++) {
                try {
                    // Each disconnection is reported through gatt_disconnected, which removes the
                    // address from listConnStatus.
                    mBle.disconnect(devices.getJSONObject(i).getString("addr"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * <p>
     * 读取设备信息
     *
     * @param moduleContext {addr:'',uuid:'',charUuid:''}
     */
    @UzJavascriptMethod
    public void jsmethod_read(UZModuleContext moduleContext) {
        // Missing options become empty strings, and UUID.fromString then throws on them, so the
        // call is answered with STOP.
        String device_address = moduleContext.optString("addr");
        String service_uuid = moduleContext.optString("uuid");
        String characteristic_uuid = moduleContext.optString("charUuid");
        makeText("读取设备信息");
        readModuleContext = moduleContext;
        if (mBle != null) {
            // getService returns the service for this address. The characteristic from it is sent
            // with the read request, and the result arrives as characteristic_read. A missing
            // service or a malformed UUID answers STOP with the address.
            try {
                mCharacteristic = mBle.getService(device_address,
                        UUID.fromString(service_uuid)).getCharacteristic(
                        UUID.fromString(characteristic_uuid));
                mBle.requestReadCharacteristic(device_address, mCharacteristic);
            } catch (Exception e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", STOP);
                    obj.put("addr", device_address);
                    moduleContext.success(obj, true);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * <p>
     * 开启持续更新
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_notify(UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String charUuid = moduleContext.optString("charUuid");
        // Defaults to false, in which case values are buffered for stopNotify instead of being
        // sent one by one.
        notifyNow = moduleContext.optBoolean("notifyNow", false);
        makeText("更新设备信息");
        notifyModuleContext = moduleContext;
        if (mBle != null) {
            // Asks every connected device from the device list to notify on the same service and
            // characteristic UUIDs.
            for (int i = 0; i < devices.length(); i++) {
                try {
                    JSONObject jo = devices.getJSONObject(i);
                    try {
                        mCharacteristic = mBle
                                .getService(jo.getString("addr"),
                                        UUID.fromString(uuid))
                                .getCharacteristic(UUID.fromString(charUuid));
                        mBle.requestCharacteristicNotification(
                                jo.getString("addr"), mCharacteristic);
                    } catch (Exception e) {
                        // A failure for one device is reported with STOP and that device's entry,
                        // and the loop goes on to the remaining devices.
                        JSONObject errjo = new JSONObject();
                        errjo.put("status", STOP);
                        errjo.put("device", jo);
                        notifyModuleContext.success(errjo, false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * <p>
     * 停止持续更新
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_stopNotify(UZModuleContext moduleContext) {
        String uuid = moduleContext.optString("uuid");
        String charUuid = moduleContext.optString("charUuid");
        makeText("停止更新设备信息");
        try {
            if (mBle != null) {
                // Requests the stop on every listed device. A failure for one device is only
                // printed and does not stop the loop.
                for (int i = 0; i < devices.length(); i++) {
                    try {
                        JSONObject jo = devices.getJSONObject(i);
                        try {
                            mCharacteristic = mBle
                                    .getService(jo.getString("addr"),
                                            UUID.fromString(uuid))
                                    .getCharacteristic(
                                            UUID.fromString(charUuid));
                            mBle.requestStopNotification(jo.getString("addr"),
                                    mCharacteristic);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // In buffered mode the reply is the data buffer, but only if every listed device is
            // still connected.
            if (!notifyNow) {
                if (listConnStatus.size() == devices.length()) {
                    // The check runs before status is added. An empty buffer means no value was
                    // collected, and the caller is told to call notify first.
                    if (data.keys().hasNext()) {
                        data.put("status", SUCCESS);
                    } else {
                        data.put("status", STOP);
                        data.put("msg", "请先进行notify操作");
                    }
                    moduleContext.success(data, false);
                    data = new JSONObject();
                } else {
                    // A device was lost, so the caller gets STOP and the buffer is reset.
                    data.put("status", STOP);
                    data.put("msg", "有一个或多个设备连接已断开");
                    moduleContext.success(data, false);
                    data = new JSONObject();
                }
            } else {
                // In immediate mode the values were already sent, so the reply carries only the
                // SUCCESS status.
                data.put("status", SUCCESS);
                moduleContext.success(data, false);
                data = new JSONObject();
            }
        } catch (Exception e) {
            // Any error in the steps above is reported as a lost device with STOP.
            try {
                data.put("status", STOP);
                data.put("msg", "有一个或多个设备连接已断开");
                moduleContext.success(data, false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * <p>
     * 写入设备信息
     *
     * @param moduleContext {addr:'',uuid:'',charUuid:'',writeContent:''}
     */
    @UzJavascriptMethod
    public void jsmethod_write(UZModuleContext moduleContext) {
        String device_address = moduleContext.optString("addr");
        String service_uuid = moduleContext.optString("uuid");
        String characteristic_uuid = moduleContext.optString("charUuid");
        // writeContent is taken as a hex string, and its decoded bytes become the characteristic
        // value.
        String writeContent = moduleContext.optString("writeContent");
        writeModuleContext = moduleContext;
        makeText("写入设备信息");
        if (mBle != null) {
            byte[] value;
            try {
                mCharacteristic = mBle.getService(device_address,
                        UUID.fromString(service_uuid)).getCharacteristic(
                        UUID.fromString(characteristic_uuid));
                // decodeHex needs an even count of hex digits and no "0x" prefix. For example,
                // "0A1B" becomes {0x0A, 0x1B}, while "0A1" or a value in the "0x..." form returned
                // by read fails. On failure, as with a missing service or a malformed UUID,
                // nothing is written and the caller gets STOP.
                value = Hex.decodeHex(writeContent.toCharArray());
                // The value is stored on the characteristic object and then sent. Completion
                // arrives as a characteristic_write broadcast.
                mCharacteristic.setValue(value);
                mBle.requestWriteCharacteristic(device_address,
                        mCharacteristic, "");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", STOP);
                    moduleContext.success(obj, true);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onClean() {
        Log.e("xxzzz", "onClean");
        try {
            // The receiver is unregistered before scanning stops, so the final STOP from stopScan
            // still reaches the scan context; then the service is unbound. Exceptions are
            // swallowed so a repeated clean does not throw.
            getContext().unregisterReceiver(mBleReceiver);
            scanLeDevice(false);
            getContext().unbindService(mServiceConnection);
        } catch (Exception e) {
        }
    }

    /**
     * Toasts appear only when the connect call set showToast. Several callers reach this from
     * receiver callbacks on the main thread.
     */
    private void makeText(String msg) {
        if (showToast) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
