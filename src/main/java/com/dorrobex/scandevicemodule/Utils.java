/*
 * Holds two lookup tables, filled once by the static block when the class is first used, that map
 * the full 128-bit UUID text of a few Bluetooth SIG 16-bit numbers to readable names. Every key is
 * made by uuid, so all keys share one base and the upper-case form.
 */
package com.dorrobex.scandevicemodule;

import java.util.HashMap;

/**
 * Readable names of the Bluetooth SIG's standard GATT services and characteristics that devices
 * commonly show, keyed by the upper-case UUID text.
 */
public class Utils {
    /**
     * Keys are upper-case, so a key taken from java.util.UUID.toString(), which writes lower-case
     * hex, must be upper-cased before lookup; a UUID not listed gives null from get.
     */
    public static final HashMap<String, String> BLE_SERVICES = new HashMap<String, String>();
    public static final HashMap<String, String> BLE_CHARACTERISTICS = new HashMap<String, String>();

    static {
        BLE_SERVICES.put(uuid("1800"), "Generic Access");
        BLE_SERVICES.put(uuid("1801"), "Generic Attribute");
        BLE_SERVICES.put(uuid("180A"), "Device Information");
        BLE_SERVICES.put(uuid("180D"), "Heart Rate");
        BLE_SERVICES.put(uuid("180F"), "Battery Service");

        BLE_CHARACTERISTICS.put(uuid("2A00"), "Device Name");
        BLE_CHARACTERISTICS.put(uuid("2A01"), "Appearance");
        BLE_CHARACTERISTICS.put(uuid("2A04"), "Peripheral Preferred Connection Parameters");
        BLE_CHARACTERISTICS.put(uuid("2A05"), "Service Changed");
        BLE_CHARACTERISTICS.put(uuid("2A19"), "Battery Level");
        BLE_CHARACTERISTICS.put(uuid("2A23"), "System ID");
        BLE_CHARACTERISTICS.put(uuid("2A24"), "Model Number String");
        BLE_CHARACTERISTICS.put(uuid("2A25"), "Serial Number String");
        BLE_CHARACTERISTICS.put(uuid("2A26"), "Firmware Revision String");
        BLE_CHARACTERISTICS.put(uuid("2A27"), "Hardware Revision String");
        BLE_CHARACTERISTICS.put(uuid("2A28"), "Software Revision String");
        BLE_CHARACTERISTICS.put(uuid("2A29"), "Manufacturer Name String");
        BLE_CHARACTERISTICS.put(uuid("2A37"), "Heart Rate Measurement");
        BLE_CHARACTERISTICS.put(uuid("2A38"), "Body Sensor Location");
        BLE_CHARACTERISTICS.put(uuid("2A39"), "Heart Rate Control Point");
    }

    /** The full upper-case UUID of a 16-bit SIG number. */
    private static String uuid(String shortUuid) {
        // Pads the 16-bit number into the SIG base UUID, so uuid("180F") gives
        // 0000180F-0000-1000-8000-00805F9B34FB; the argument's case is kept, so it must be passed
        // upper-case.
        return "0000" + shortUuid + "-0000-1000-8000-00805F9B34FB";
    }
}
