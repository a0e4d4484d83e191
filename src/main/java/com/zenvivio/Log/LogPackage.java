/*
 * Holds one P2P connection record and serializes it for upload, together with device-wide fields.
 * The static fields describe the device and are shared by every record. OS version and
 * manufacturer come from Build when the class loads, with "UNKNOWN" when Build gives null. The
 * Bluetooth, NFC, telephony, Wi-Fi and carrier values keep their defaults until LogObject.init
 * fills them in. LogObject.addRecord sets the instance fields per record.
 */
package com.zenvivio.Log;

import android.os.Build;

import org.json.JSONObject;

public class LogPackage {
    static public String M2MVersion = "";
    static public String ZenvivioVersion = "";
    static public String OS = "Android";
    static public String OSVersion = Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE;

    static public boolean EnableBLE = false;
    static public boolean HasNFC = false;
    static public boolean HasTelephone = false;
    static public boolean HasWifi = false;
    static public String Carrier = "";
    static public String Manufacturer = ((Build.MANUFACTURER == null) ? "UNKNOWN" : Build.MANUFACTURER);
    static public String BLE_Version = "";

    public String app_id = "";
    public String cid = "";
    public long connect_time = 0;
    public int error_code = 0;
    public int p2pType = -1;
    public int p2pMode = 0;
    public int ping_time = 0;
    public int spend_time = 0;
    public long timestamp = 0;
    /**
     * Declared long, while LogObject passes an int speed time that widens here.
     */
    public long speedTime = 0;

    /**
     * Returns the JSONObject typed as Object so it can be put straight into the upload root. The
     * keys contain spaces and are written exactly as shown.
     */
    static public Object getDeviceJSON() {
        JSONObject root = new JSONObject();
        try {
            root.put("Bluetooth Enabled", EnableBLE);
            root.put("Bluetooth Version", BLE_Version);
            root.put("Carrier", Carrier);
            root.put("Has NFC", HasNFC);
            root.put("Has Telephone", HasTelephone);
            root.put("Manufacturer", Manufacturer);
            root.put("OS Version", OSVersion);
            root.put("Operating System", OS);
            root.put("Wifi", HasWifi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * connect_time and timestamp are sent as strings, the other numbers as JSON numbers. ping_time
     * is read live from PingTool at serialization, not from the ping_time field. m2m_ver is
     * "<ZenvivioVersion> <M2MVersion>", e.g. "1.2 " when M2MVersion is empty.
     */
    public Object getM2MJSON() {
        JSONObject root = new JSONObject();
        try {
            root.put("app_id", app_id);
            root.put("cid", cid);
            root.put("error_code", error_code);
            root.put("p2pType", p2pType);
            root.put("p2pMode", p2pMode);
            root.put("connect_time", String.valueOf(connect_time));
            root.put("ping_time", PingTool.getInstance().getPingTime());
            root.put("m2m_ver", ZenvivioVersion + " " + M2MVersion);
            root.put("spend_time", spend_time);
            root.put("speed_time", speedTime);
            root.put("timestamp", String.valueOf(timestamp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }
}
