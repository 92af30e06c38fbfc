/*
 * Checks each JavaScript method of the module against simulated peripherals by asserting on the
 * answers that call collects. Every test starts from setUp, with Bluetooth on, the BLE feature
 * present and three unadvertised sensors that accept connections. Most tests connect all three
 * sensors first, then drive reads, writes and notifications through the Peripheral helpers, idling
 * the main looper so answers land before the assertions. Answers that arrive after a call returns
 * are appended to that call's list, which the drop checks rely on.
 */
package com.dorrobex.scandevicemodule;

import static com.dorrobex.scandevicemodule.ScanDeviceModuleExample.DEVICES;
import static com.dorrobex.scandevicemodule.ScanDeviceModuleExample.call;
import static com.dorrobex.scandevicemodule.ScanDeviceModuleExample.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceModuleTest {
    /**
     * Parameter text naming the vendor data service and characteristic, which every sensor has.
     */
    private static final String DATA = "uuid:'" + Peripheral.DATA + "',charUuid:'" + Peripheral.DATA_VALUE + "'";
    /** A service that the peripherals lack. */
    private static final String OTHER = "uuid:'00001810-0000-1000-8000-00805F9B34FB',charUuid:'" + Peripheral.DEVICE_NAME + "'";

    private UZModule module;
    private Peripheral head;
    private Peripheral knee;
    private Peripheral font;

    @Before
    public void setUp() throws Exception {
        // On, unlike in ScanDeviceModuleExample.run, so a scan goes straight to the adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module = ScanDeviceModuleExample.start(true);
        Peripheral[] devices = ScanDeviceModuleExample.peripherals();
        head = devices[0];
        knee = devices[1];
        font = devices[2];
    }

    /**
     * Connects all three sensors; each device gets one answer with its service list.
     */
    private List<JSONObject> connect() throws Exception {
        return call(module, "connect", "{" + DEVICES + ",showToast:true}");
    }

    /**
     * A device sends only while its notifications are on, so a listed device that has them off
     * sends nothing; the idle delivers what was sent.
     */
    private void send(byte value, Peripheral... devices) {
        for (Peripheral device : devices) {
            device.send(Peripheral.DATA, Peripheral.DATA_VALUE, new byte[]{value});
        }
        idle();
    }

    /**
     * Long enough for a running scan's ten-second limit to fire.
     */
    private static void waitTenSeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static void assertStop(String msg, JSONObject answer) throws Exception {
        assertEquals(1, answer.getInt("status"));
        assertEquals(msg, answer.getString("msg"));
    }

    @Test
    public void cleanStopsTheScanAndUnregisters() throws Exception {
        List<JSONObject> scan = call(module, "scan", "{}");
        ScanDeviceModuleExample.clean(module);
        waitTenSeconds();

        // Cleaning ends the scan with its single stop answer, so the ten-second wait adds no
        // second one; after that, connect answers nothing and no bound service connection is left.
        assertEquals(1, scan.size());
        assertStop("搜索完成", scan.get(0));
        assertTrue(call(module, "connect", "{" + DEVICES + "}").isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void scanReportsAdvertisingDevicesThenStopsAfterTenSeconds() throws Exception {
        List<JSONObject> scan = call(module, "scan", "{}");
        // An advertisement during the scan gives one status-0 answer with the name and address.
        head.advertise();
        idle();
        assertEquals(1, scan.size());
        JSONObject found = scan.get(0);
        assertEquals(0, found.getInt("status"));
        assertEquals("Head", found.getString("name"));
        assertEquals("00:11:22:33:44:01", found.getString("addr"));

        waitTenSeconds();
        assertEquals(2, scan.size());
        assertStop("搜索完成", scan.get(1));
    }

    @Test
    public void scanWithBluetoothOffOrWithoutBleStartsNothing() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        List<JSONObject> off = call(module, "scan", "{}");
        // With Bluetooth off the scan is refused with status 1, yet the adapter is on afterwards,
        // so the next scan gets past that check.
        assertStop("蓝牙模块已开启,请重新搜索", off.get(0));
        assertTrue(adapter.isEnabled());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // This time the missing LE feature refuses the scan, and no LE scan callback is registered
        // with the adapter.
        List<JSONObject> noBle = call(module, "scan", "{}");
        assertStop("系统不支持你的蓝牙模块，请联系客服解决这个问题", noBle.get(0));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void stopEndsTheScan() throws Exception {
        List<JSONObject> scan = call(module, "scan", "{}");
        List<JSONObject> stop = call(module, "stop", "{}");
        // Advertising after stop and waiting past ten seconds give the scan no answer, not even
        // its end; only stop answers.
        head.advertise();
        waitTenSeconds();

        assertTrue(scan.isEmpty());
        assertEquals(1, stop.size());
        assertStop("搜索完成", stop.get(0));
    }

    @Test
    public void connectListsServicesNamedByUtilsAndReportsDrops() throws Exception {
        List<JSONObject> answers = connect();

        assertEquals(3, answers.size());
        JSONObject first = answers.get(0);
        assertEquals(0, first.getInt("status"));
        assertEquals("00:11:22:33:44:01", first.getString("addr"));
        JSONArray list = first.getJSONArray("list");
        // Each sensor has three services; only the battery and vendor services are checked, and
        // each has one characteristic, read at index 0.
        assertEquals(3, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject service = list.getJSONObject(i);
            JSONObject characteristic = service.getJSONArray("CharaData").getJSONObject(0);
            if (service.getString("UUID").equals(Peripheral.BATTERY)) {
                assertEquals("Battery Service", service.getString("NAME"));
                assertEquals("Battery Level", characteristic.getString("NAME"));
            } else if (service.getString("UUID").equals(Peripheral.DATA)) {
                // A service or characteristic that Utils does not list gets a fallback name
                // instead of null.
                assertEquals("未知设备", service.getString("NAME"));
                assertEquals(Peripheral.DATA_VALUE, characteristic.getString("UUID"));
                assertEquals("未知属性", characteristic.getString("NAME"));
            }
        }
        assertTrue(ShadowToast.showedToast("连接成功"));

        knee.drop();
        idle();
        // The drop arrives after connect returned, as a fourth answer with status 1 and the
        // dropped device's address.
        assertEquals(1, answers.get(3).getInt("status"));
        assertEquals("00:11:22:33:44:02", answers.get(3).getString("addr"));
    }

    @Test
    public void connectGivesNoListForOtherThanThreeServices() throws Exception {
        // This device has only the battery service and is never advertised, because connecting
        // goes through its interceptor.
        new Peripheral("00:11:22:33:44:09", "Band").service(Peripheral.BATTERY, Peripheral.BATTERY_LEVEL);

        // One service instead of three gives no answer at all.
        assertTrue(call(module, "connect", "{devices:[{addr:'00:11:22:33:44:09',id:'band'}]}").isEmpty());
        // nor without devices, and the calls after it still answer
        assertTrue(call(module, "connect", "{}").isEmpty());
        // stopNotify still answers, refusing because notify was never called.
        assertStop("请先进行notify操作", call(module, "stopNotify", "{" + DATA + "}").get(0));
    }

    @Test
    public void stopConnectDisconnectsEveryDevice() throws Exception {
        connect();
        List<JSONObject> answers = call(module, "stopConnect", "{}");

        // Each connected device gets one status-1 answer.
        assertEquals(3, answers.size());
        for (JSONObject answer : answers) {
            assertEquals(1, answer.getInt("status"));
        }
    }

    @Test
    public void readAnswersTheDeviceValue() throws Exception {
        connect();
        knee.hold(Peripheral.DATA, Peripheral.DATA_VALUE, "ok".getBytes(StandardCharsets.UTF_8));
        List<JSONObject> answers = call(module, "read", "{addr:'00:11:22:33:44:02'," + DATA + "}");

        assertEquals(1, answers.size());
        JSONObject answer = answers.get(0);
        assertEquals(0, answer.getInt("status"));
        // The text form and the hex form of the held bytes: 'o' and 'k' are 0x6f and 0x6b, written
        // lower-case after 0x.
        assertEquals("ok", answer.getString("ascall"));
        assertEquals("00:11:22:33:44:02", answer.getString("addr"));
        assertEquals("0x6f6b", answer.getString("hex"));

        // A service the device lacks answers with status 1 and still carries the address.
        JSONObject missing = call(module, "read", "{addr:'00:11:22:33:44:02'," + OTHER + "}").get(0);
        assertEquals(1, missing.getInt("status"));
        assertEquals("00:11:22:33:44:02", missing.getString("addr"));
    }

    @Test
    public void writeSendsHexBytesAndRefusesMalformedHex() throws Exception {
        connect();
        String write = "{addr:'00:11:22:33:44:03'," + DATA + ",writeContent:";
        List<JSONObject> answers = call(module, "write", write + "'0A1B'}");
        // '0A1B' becomes the two bytes 0x0A and 0x1B.
        assertArrayEquals(new byte[]{0x0A, 0x1B}, font.written());
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).getInt("status"));

        // An odd number of hex digits is refused with status 1, as is a service the device lacks.
        assertEquals(1, call(module, "write", write + "'0A1'}").get(0).getInt("status"));
        assertEquals(1, call(module, "write", "{addr:'00:11:22:33:44:03'," + OTHER + ",writeContent:'0C'}")
                .get(0).getInt("status"));
        // The device still holds the first write, so neither refused write reached it.
        assertArrayEquals(new byte[]{0x0A, 0x1B}, font.written());
    }

    @Test
    public void notifyNowStreamsEveryChangedValue() throws Exception {
        connect();
        List<JSONObject> answers = call(module, "notify", "{" + DATA + ",notifyNow:true}");
        // Only head and font send; each value is answered at once, in sending order.
        send((byte) 0xAB, head, font);

        assertEquals(2, answers.size());
        assertEquals("0xab", answers.get(0).getString("hex"));
        // With notifyNow, the answer carries the device address under name.
        assertEquals("00:11:22:33:44:01", answers.get(0).getString("name"));
        assertEquals("00:11:22:33:44:03", answers.get(1).getString("name"));
    }

    @Test
    public void notifyOnAServiceTheDeviceLacksNamesTheDevice() throws Exception {
        connect();
        List<JSONObject> answers = call(module, "notify", "{" + OTHER + "}");

        // Each connected device gets one status-1 answer, head first, and each answer carries that
        // device's entry from the connect list.
        assertEquals(3, answers.size());
        assertEquals(1, answers.get(0).getInt("status"));
        assertEquals("head", answers.get(0).getJSONObject("device").getString("id"));
    }

    @Test
    public void stopNotifyReturnsBufferedValuesByDeviceId() throws Exception {
        connect();
        call(module, "notify", "{" + DATA + "}");
        // These values are buffered, not answered: head sends 1 and then 2, and knee and font send
        // 1 each.
        send((byte) 1, head, knee, font);
        send((byte) 2, head);
        List<JSONObject> answers = call(module, "stopNotify", "{" + DATA + "}");

        JSONObject answer = answers.get(0);
        assertEquals(0, answer.getInt("status"));
        // Values are grouped under each device's id from DEVICES in arrival order, so head's
        // second entry is 0x02.
        assertEquals(2, answer.getJSONArray("head").length());
        assertEquals("0x02", answer.getJSONArray("head").getJSONObject(1).getString("hex"));
        assertEquals("00:11:22:33:44:02", answer.getJSONArray("knee").getJSONObject(0).getString("name"));
        assertEquals(1, answer.getJSONArray("font").length());
        // notifications are off again: the device sends nothing, so nothing is buffered
        send((byte) 3, head);
        // stopNotify turned notifications off, so head's send is dropped and this stopNotify is
        // refused as if notify had not run.
        assertStop("请先进行notify操作", call(module, "stopNotify", "{" + DATA + "}").get(0));
    }

    @Test
    public void aDropThrowsTheBufferAwayAndStopNotifySaysDisconnected() throws Exception {
        connect();
        call(module, "notify", "{" + DATA + "}");
        send((byte) 1, head, knee, font);
        font.drop();
        idle();
        send((byte) 2, head);
        List<JSONObject> answers = call(module, "stopNotify", "{" + DATA + "}");

        JSONObject answer = answers.get(0);
        // The whole buffer is discarded, including what head sent before and after the drop.
        assertStop("有一个或多个设备连接已断开", answer);
        assertFalse(answer.has("head"));

        // a new list without the dropped device buffers again, and its one device's drop is told
        call(module, "connect", "{devices:[{addr:'00:11:22:33:44:01',id:'head'}]}");
        // After connecting a list without font, buffering works again and holds head's one value.
        call(module, "notify", "{" + DATA + "}");
        send((byte) 3, head);
        assertEquals(1, call(module, "stopNotify", "{" + DATA + "}").get(0).getJSONArray("head").length());
        // A drop of the only device is reported the same way at the next stopNotify.
        head.drop();
        idle();
        assertStop("有一个或多个设备连接已断开", call(module, "stopNotify", "{" + DATA + "}").get(0));
    }
}
