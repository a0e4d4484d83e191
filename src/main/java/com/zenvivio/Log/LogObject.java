/*
 * Collects the SDK's diagnostic output. Text and CSV lines are appended to files under the
 * external cache directory, and P2P connection records are stored through LogDB and later uploaded
 * as JSON. init prepares the directories and sets the LogDB callback that passes finished,
 * non-empty reads to uploadPackages. It also fills the static device fields of LogPackage and
 * starts a thread that calls checkEvents after 30 seconds and then every ten minutes. The static
 * entry points (L, P2PConnectInfo, P2PDisconnectInfo) do nothing until getInstance has created the
 * instance, and Release closes the database and stops the polling thread.
 */
package com.zenvivio.Log;

import android.content.Context;
import android.util.Log;

import com.zenvivio.liborbwebiot.ORBConnectionManager;
import com.zenvivio.liborbwebiot.request.RequestExecutor;
import com.zenvivio.m2m.ORBConnectObject;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogObject {
    /**
     * Singleton created lazily by getInstance. Each static entry point copies it into a local
     * once, so its null check and its call use the same reference.
     */
    private static LogObject instance;

    private String logDir = null;
    private String reportDir = null;
    /**
     * Static, so setCSVName works with or without an instance. writeLog drops CSV lines while it
     * is null or empty.
     */
    private static String csvName;

    private String appId = null;
    private LogDB eventDb = null;
    private Thread eventThread = null;

    /**
     * Upload results are ignored because the listener's body is empty.
     */
    private LogSession.LogSessionResponse responseListener = new LogSession.LogSessionResponse() {

        @Override
        public void onResponse(int code, Object content) {

        }
    };

    private LogObject() {}

    /**
     * Synchronized with Release, so the polling thread cannot reach checkEventList while the
     * database is closing. After Release, eventDb is null and this returns.
     */
    private synchronized void checkEvents() {
        if (eventDb == null) {
            return;
        }
        eventDb.checkEventList();
    }

    /**
     * On every init, files older than a day are pruned from the log directory when it already
     * exists. The report directory, which holds the CSV files, is only created here and never
     * pruned.
     */
    private void initDirectories(Context context) {
        logDir = context.getExternalCacheDir() + "/ZenvivioSDK/Log";
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            deleteOldFiles(dir);
        }

        reportDir = context.getExternalCacheDir() + "/Report";
        File _dir = new File(reportDir);
        if (!_dir.exists()) {
            _dir.mkdirs();
        }
    }

    private void insertEvent(LogPackage pkg) {
        if (eventDb == null) {
            return;
        }
        eventDb.insertEvent(pkg);
    }

    /**
     * Deletes entries whose last modification is more than one day before now. A failure on one
     * entry is swallowed so the loop goes on.
     */
    private void deleteOldFiles(File dir) {
        String[] files = dir.list();
        if (files == null) {
            return;
        } else if (files.length == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        for (String file: files) {
            try {
                File f = new File(dir.getPath() + "/" + file);
                if (f.exists()) {
                    // The long literal keeps the product in long arithmetic: 1000 * 60 * 60 * 24 =
                    // 86,400,000 ms, one day.
                    if ((now - f.lastModified()) > 1000l * 60 * 60 * 24) {
                        Log.i("LogObject", "old file " + file);
                        f.delete();
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Runs LogSession on the shared RequestExecutor. The json string becomes params[0] in
     * doInBackground.
     */
    private void uploadLog(String json) {
        new LogSession(responseListener).executeOnExecutor(
                RequestExecutor.getExecutor(),
                json
        );
    }

    /**
     * P2P records always carry spend_time 0.
     */
    private void addP2PRecord(String cid, long connectTime, int error_code, int p2pType, int p2pMode, int speedTime) {
        addRecord(cid, connectTime, error_code, p2pType, p2pMode, 0, speedTime);
    }

    private void addRecord(String cid, long connectTime, int error_code, int p2pType, int p2pMode, int spend_time, int speedTime) {
        // these error codes are not recorded
        if ((error_code == 1005) ||
                (error_code == 3100) ||
                error_code == 3101) {
            return;
        }
        // Records with this error code are skipped as well.
        if (error_code == 3900) {
            return;
        }
        LogPackage pkg = new LogPackage();
        pkg.app_id = appId;
        // The cid is stored as an MD5 hash of cid followed by the package name, for example cid
        // "A" with appId "com.x" hashes "Acom.x". Before init sets appId, the text "null" is
        // appended instead.
        pkg.cid = md5(cid + appId);
        pkg.error_code = error_code;
        pkg.p2pType = p2pType;
        pkg.p2pMode = p2pMode;
        pkg.connect_time = connectTime;
        pkg.spend_time = spend_time;
        pkg.speedTime = speedTime;
        insertEvent(pkg);
    }

    /**
     * The singleton itself stays in place, so static calls still reach it. File logging keeps
     * working because logDir is kept, but P2P records are dropped because eventDb is null.
     */
    public synchronized void Release() {
        if (eventDb != null) {
            eventDb.close();
        }
        eventDb = null;
        if (eventThread != null) {
            eventThread.interrupt();
        }
        eventThread = null;
    }

    /**
     * appId and ZenvivioVersion are set last, after the polling thread has started. The thread's
     * first check comes 30 seconds later.
     */
    public void init(Context context) {
        initDirectories(context);

        eventDb = new LogDB(context);
        eventDb.setCB(new LogDB.LogCB() {
            @Override
            public void onRead(boolean done, List<LogPackage> list) {
                // Only a finished read with at least one package triggers an upload.
                if (done) {
                    if (list != null) {
                        if (list.size() > 0) {
                            uploadPackages(list);
                        }
                    }
                }
            }
        });

        SysInfo osInfo = SysInfo.getInstance(context);
        LogPackage.BLE_Version = osInfo.getBluetoothVersion();
        LogPackage.EnableBLE = osInfo.isBluetoothEnabled();
        LogPackage.HasNFC = osInfo.hasNFC();
        LogPackage.HasTelephone = osInfo.hasTelephony();
        LogPackage.HasWifi = osInfo.isWifiConnected();
        LogPackage.Carrier = osInfo.getCurrentNetworkOperator();

        // Waits 30 s first, then checks every 10 minutes (600,000 ms). An interrupt from Release
        // ends the thread during either sleep.
        eventThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    return;
                }
                // loop check
                while (!Thread.currentThread().isInterrupted()) {
                    checkEvents();
                    try {
                        Thread.sleep(10 * 60 * 1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        eventThread.start();

        appId = context.getApplicationContext().getPackageName();
        LogPackage.ZenvivioVersion = ORBConnectionManager.getVersion();
    }

    /**
     * Opens the file in append mode for each line and adds CRLF. Locking on this serializes the
     * per-call writer threads so their lines do not interleave. Write errors are swallowed.
     */
    private void writeLine(String path, String line) {
        synchronized (this) {
            FileOutputStream f_out = null;
            try {
                f_out = new FileOutputStream(path, true);
                f_out.write(line.getBytes());
                f_out.write("\r\n".getBytes());
            } catch (Exception e) {
            } finally {
                if (f_out != null) {
                    try {
                        f_out.close();
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Chooses the file by type. CSV goes to reportDir/<csvName>.csv, and crash gets a new file per
     * call named by the second. "log" and any other type go to one file per day named
     * <type>_yyyy-MM-dd.txt, and those two are written only while ORBConnectObject.LogOut is set.
     */
    private synchronized void writeLog(String type, String tag, Object... args) {
        if (logDir == null) {
            // not initialized
            return;
        }

        String path = "";
        if (type.equalsIgnoreCase("CSV")) {
            if ((csvName == null) || (csvName.length() == 0)) {
                return;
            }
            path = reportDir + "/" + csvName + ".csv";
        }
        else {
            if (type.equalsIgnoreCase("crash")) {
                String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
                path = logDir + "/crash_" + date + ".txt";
            }
            else if (type.equalsIgnoreCase("log")) {
                if (!ORBConnectObject.LogOut) {
                    return;
                }
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                path = logDir + "/log_" + date + ".txt";
            }
            else {
                if (!ORBConnectObject.LogOut) {
                    return;
                }
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                path = logDir + "/" + type + "_" + date + ".txt";
            }
        }

        // tag is used as the format string for args. For example, L("net", "x=%d", 5) writes
        // "[HH:mm:ss] x=5" to net_<date>.txt.
        String content = tag;
        if (!type.equalsIgnoreCase("CSV")) {
            String prefix = new SimpleDateFormat("[HH:mm:ss] ", Locale.getDefault()).format(new Date());
            content = prefix + String.format(content, args);
        }
        else {
            content = String.format(content, args);
        }

        final String _path = path;
        final String _str = content;
        // Each write runs on its own new thread so callers do not block on file I/O. As a result,
        // the order of lines from separate calls is not guaranteed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeLine(_path, _str);
            }
        }).start();
    }

    static public void HttpConnectInfo(String host, String url, String error, String uuid, String session) {
        LogObject ins = instance;
        if (ins != null) {
            ins.trackHttpConnectInfo(host, url, error, uuid, session);
        }
    }

    static public void L(String type, String log, Object... args) {
        LogObject ins = instance;
        if (ins != null) {
            ins.writeLog(type, log, args);
        }
    }

    /**
     * Uses type "log", so output appears only while ORBConnectObject.LogOut is set.
     */
    static public void L(String log, Object... args) {
        LogObject ins = instance;
        if (ins != null) {
            ins.writeLog("log", log, args);
        }
    }

    static public void P2PConnectInfo(String cid, long connectTime, int error_code, int p2pType, int p2pMode, int speedTime) {
        LogObject ins = instance;
        if (ins != null) {
            ins.addP2PRecord(cid, connectTime, error_code, p2pType, p2pMode, speedTime);
        }
    }

    /**
     * Disconnects are recorded with connectTime 0 and error_code 0, which passes the error-code
     * filter in addRecord.
     */
    static public void P2PDisconnectInfo(String cid, int p2pType, int p2pMode, int speedTime) {
        LogObject ins = instance;
        if (ins != null) {
            ins.addP2PRecord(cid, 0, 0, p2pType, p2pMode, speedTime);
        }
    }

    /**
     * Builds {"DEVICE": {...}, "ORBWEBCONNECT": [...]}. If no package serializes, the array is
     * empty and nothing is sent.
     */
    private void uploadPackages(List<LogPackage> pkgs) {
        // format them to json
        JSONObject root = new JSONObject();
        try {
            root.put("DEVICE", LogPackage.getDeviceJSON());
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray array = new JSONArray();
        for (LogPackage pkg: pkgs) {
            try {
                array.put(pkg.getM2MJSON());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (array.length() > 0) {
            try {
                root.put("ORBWEBCONNECT", array);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // send request
            uploadLog(root.toString());
        }
    }

    static public void setCSVName(String name) {
        csvName = name;
    }

    /**
     * Creates the singleton lazily, without synchronization.
     */
    public static LogObject getInstance() {
        if (instance == null) {
            instance = new LogObject();
        }
        return instance;
    }

    public void trackHttpConnectInfo(String host, String url, String error, String uuid, String session) {

    }

    /**
     * Produces lowercase hex with two characters per byte (%02x), 32 characters in all. Returns an
     * empty string if MD5 is unavailable. getBytes uses the platform default charset.
     */
    private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
