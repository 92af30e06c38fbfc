/*
 * Runs the module class named in module.json end to end on a Robolectric phone with three
 * simulated peripherals. start makes BleService bindable and builds the module on an Activity's
 * web view. call invokes a public jsmethod_ method by reflection with a callback that prints and
 * keeps every answer, then drains the main looper. clean runs the page-close hook, and
 * ScanDeviceModuleTest reuses these helpers.
 */
package com.dorrobex.scandevicemodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.xtremeprog.sdk.ble.BleService;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the module as the APICloud engine would, on a phone played by Robolectric with three
 * peripherals, and calls each of its JavaScript methods as a page would, printing every answer.
 * Run it with: mvn -q test -Dtest=ScanDeviceModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDeviceModuleExample {
    /** connect's device list for the three peripherals below. */
    static final String DEVICES = "devices:[{addr:'00:11:22:33:44:01',id:'head'},"
            + "{addr:'00:11:22:33:44:02',id:'knee'},{addr:'00:11:22:33:44:03',id:'font'}]";

    /** Three sensors, one for each id of DEVICES. */
    static Peripheral[] peripherals() {
        // The addresses must match DEVICES and keep its order, so indexes 0, 1 and 2 are head,
        // knee and font.
        return new Peripheral[]{Peripheral.sensor("00:11:22:33:44:01", "Head"),
                Peripheral.sensor("00:11:22:33:44:02", "Knee"),
                Peripheral.sensor("00:11:22:33:44:03", "Font")};
    }

    /** Plays the phone (with or without BLE), then loads the module that module.json registers. */
    static UZModule start(boolean bleFeature) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleFeature);
        BleService service = Robolectric.setupService(BleService.class);
        // Hands the service's binder to any bindService for BleService, so the module talks to
        // this one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
        // The web view's context must be an Activity, because the UZModule stub casts it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Read relative to the working directory, so the test must run from the project root; its
        // class key names the module to load, which needs a public UZWebView constructor.
        JSONObject registration = new JSONObject(new String(
                Files.readAllBytes(Paths.get("module.json")), StandardCharsets.UTF_8));
        UZModule module = (UZModule) Class.forName(registration.getString("class"))
                .getConstructor(UZWebView.class).newInstance(new UZWebView(activity));
        // Lets the posted service-connected callback run before the first call.
        idle();
        return module;
    }

    /** Calls m.name(params, callback) as a page would; the list collects every answer. */
    static List<JSONObject> call(UZModule module, String name, String params) throws Exception {
        // The callback keeps this list, so answers that arrive after call returns, such as a later
        // drop, are still appended to it.
        List<JSONObject> answers = new ArrayList<JSONObject>();
        Method method = module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class);
        // A public jsmethod_ method without the annotation is refused just like a missing one.
        if (!method.isAnnotationPresent(UzJavascriptMethod.class)) {
            throw new NoSuchMethodException(name);
        }
        method.invoke(module, new UZModuleContext(new JSONObject(params), (ret, deleteCallback) -> {
            System.out.println(name + " -> " + ret);
            answers.add(ret);
        }));
        idle();
        return answers;
    }

    /** Closes the page. */
    static void clean(UZModule module) throws Exception {
        // Looked up on the base class, but invoke still dispatches to the module's override.
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        onClean.invoke(module);
        idle();
    }

    static void idle() {
        // Runs only work that is due now; the scan's ten-second stop needs idleFor to move the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Starts with Bluetooth off, so the first scan takes the adapter-off path, which leaves
        // the adapter on, and the second scan really runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        UZModule module = start(true);
        Peripheral[] devices = peripherals();

        call(module, "scan", "{}");
        call(module, "scan", "{}");
        for (Peripheral device : devices) {
            device.advertise();
        }
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        call(module, "stop", "{}");

        call(module, "connect", "{" + DEVICES + ",showToast:true}");
        String characteristic = "uuid:'" + Peripheral.DATA + "',charUuid:'" + Peripheral.DATA_VALUE + "'";
        devices[0].hold(Peripheral.DATA, Peripheral.DATA_VALUE, "ok".getBytes(StandardCharsets.UTF_8));
        call(module, "read", "{addr:'00:11:22:33:44:01'," + characteristic + "}");
        call(module, "write", "{addr:'00:11:22:33:44:01'," + characteristic + ",writeContent:'0A1B'}");
        System.out.println("head received -> " + JSONObject.wrap(devices[0].written()));

        call(module, "notify", "{" + characteristic + ",notifyNow:true}");
        devices[1].send(Peripheral.DATA, Peripheral.DATA_VALUE, new byte[]{0x01, 0x02});
        idle();
        call(module, "notify", "{" + characteristic + "}");
        for (int i = 0; i < devices.length; i++) {
            // Each device sends its own index, 0, 1 and 2, which the second notify buffers until
            // stopNotify returns them.
            devices[i].send(Peripheral.DATA, Peripheral.DATA_VALUE, new byte[]{(byte) i});
        }
        idle();
        call(module, "stopNotify", "{" + characteristic + "}");
        call(module, "stopConnect", "{}");
        clean(module);
    }
}
