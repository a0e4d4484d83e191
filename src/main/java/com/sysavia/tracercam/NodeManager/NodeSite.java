package com.sysavia.tracercam.NodeManager;

import android.widget.TextView;

import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.Parameters;

import java.util.Hashtable;

/**
 * One stored node (IP camera, video server or DVR/NVR) and every device URL built for it. Each URL
 * is "http://account:password@host:port/path?query" with an explicit port; a node with a P2P uid
 * is reached through the tunnel's local port instead of its stored ip and port.
 */
public class NodeSite {
    private Integer mId;
    private String mName = "";
    private String mIp = "";
    private String mPort = "";
    private String mAccount = "";
    private String mPassword = "";
    private String mMac = "";
    private boolean mIpcam;
    private boolean mVideoServer;
    private int mVideoServerCH;
    /** 1 on, 0 off, -1 the device cannot push. */
    private int mPush = 1;
    private boolean mHighQuality;
    private Integer mSplitMode = IPCamApplication.DEFAULT_SPLIT_MODE;
    private String mNVRchResoluation = "";
    private String mUid;
    private int mSid = -1;
    private int mMapIndex;
    private String mBase64String;
    private Hashtable<String, String> mVideoSize;
    private Hashtable<String, String> mStreamHigh;
    private Hashtable<String, String> mStreamLow;
    private String[] mChannelNames = new String[0];

    public NodeSite() {
    }

    public NodeSite(String name, String ip, String port, String account, String password, boolean ipcam, boolean videoServer) {
        mName = name;
        mIp = ip;
        mPort = port;
        mAccount = account;
        mPassword = password;
        mIpcam = ipcam;
        mVideoServer = videoServer;
    }

    public NodeSite(String name, String ip, String port, String account, String password, boolean ipcam, boolean videoServer, String uid) {
        this(name, ip, port, account, password, ipcam, videoServer);
        mUid = uid;
    }

    public Integer getId() { return mId; }
    public void setId(Integer id) { mId = id; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getIp() { return mIp; }
    public void setIp(String ip) { mIp = ip; }
    public String getPort() { return mPort; }
    public void setPort(String port) { mPort = port; }
    public String getAccount() { return mAccount; }
    public void setAccount(String account) { mAccount = account; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }
    public String getMac() { return mMac; }
    public void setMac(String mac) { mMac = mac == null ? "" : mac; }
    public boolean isIpcam() { return mIpcam; }
    public void setIpcam(int ipcam) { mIpcam = ipcam == 1; }
    public boolean isVideoServer() { return mVideoServer; }
    public void setVideoServer(int videoServer) { mVideoServer = videoServer == 1; }
    public int getVideoServerCH() { return mVideoServerCH; }
    public void setVideoServerCH(int ch) { mVideoServerCH = ch; }
    public boolean canPush() { return mPush != -1; }
    public boolean isPushVideoOn() { return mPush == 1; }
    public void setPush(int push) { mPush = push; }

    /** "PUSH", "NO_PUSH" or "NOT_SET" (the device cannot push), named as in Parameters.PushState. */
    public String getPushState() {
        if (mPush == -1)
            return Parameters.PushState.NOT_SET.name();
        return mPush == 1 ? Parameters.PushState.PUSH.name() : Parameters.PushState.NO_PUSH.name();
    }

    public boolean getHighQuality() { return mHighQuality; }
    public void setHighQuality(boolean on) { mHighQuality = on; }
    public Integer getSplitMode() { return mSplitMode; }

    public void setSplitMode(Integer mode) {
        mSplitMode = (mode == null || mode == 0) ? IPCamApplication.DEFAULT_SPLIT_MODE : mode;
    }

    public String getNVRchResoluation() { return mNVRchResoluation; }
    public void setNVRchResoluation(String flags) { mNVRchResoluation = flags == null ? "" : flags; }

    public boolean getNVRchResoluation(int ch) {
        return ch >= 0 && ch < mNVRchResoluation.length() && mNVRchResoluation.charAt(ch) == '1';
    }

    public void setNVRchResoluation(int ch, boolean high) {
        StringBuilder flags = new StringBuilder(mNVRchResoluation);
        while (flags.length() <= ch)
            flags.append('0');
        flags.setCharAt(ch, high ? '1' : '0');
        mNVRchResoluation = flags.toString();
    }

    public String getUid() { return mUid; }
    public void setUid(String uid) { mUid = uid; }
    public int getSid() { return mSid; }
    public void setSid(int sid) { mSid = sid; }
    public int getMapIndex() { return mMapIndex; }
    public void setMapIndex(int index) { mMapIndex = index; }
    public void setBase64String(String base64) { mBase64String = base64; }
    public void setVideoSize(Hashtable<String, String> table) { mVideoSize = table; }

    public void setStreamHigher(Hashtable<String, String> high, Hashtable<String, String> low) {
        mStreamHigh = high;
        mStreamLow = low;
    }

    /** The multimedia table's "Resolution" ("vga", "qvga", "qqvga" or "WxH"), else "vga". */
    public String getResolution() {
        String res = mVideoSize == null ? null : mVideoSize.get("Resolution");
        return res == null ? "vga" : res;
    }

    public void setChannelLength(int n) {
        String[] names = new String[n];
        System.arraycopy(mChannelNames, 0, names, 0, Math.min(n, mChannelNames.length));
        mChannelNames = names;
    }

    public void setChannelName(int ch, String name) {
        if (ch >= mChannelNames.length)
            setChannelLength(ch + 1);
        mChannelNames[ch] = name;
    }

    /** Null when the device has not named channel ch (0-based). */
    public String getChannelName(int ch) {
        return ch >= 0 && ch < mChannelNames.length ? mChannelNames[ch] : null;
    }

    public String[] getChannelArray() {
        return getChannelArray(mChannelNames.length);
    }

    /** n items, index = 0-based channel; unnamed channels read "CH01", "CH02", ... */
    public String[] getChannelArray(int n) {
        String[] items = new String[Math.max(n, 0)];
        for (int i = 0; i < items.length; i++) {
            String name = getChannelName(i);
            items[i] = name != null ? name : String.format("CH%02d", i + 1);
        }
        return items;
    }

    public String[] getVideoServerChannelArray(int n) {
        String[] items = new String[Math.max(n, 0)];
        for (int i = 0; i < items.length; i++)
            items[i] = String.format("CH%02d", i + 1);
        return items;
    }

    // ---- URLs ----

    private static String url(String ip, String port, String account, String password, String path) {
        String user = account == null ? "" : account + ":" + (password == null ? "" : password) + "@";
        return "http://" + user + ip + ":" + port + path;
    }

    /** P2P nodes go through the tunnel's local port ("-1" or "" while it is not mapped). */
    private String url(String path) {
        if (mUid != null)
            return url("127.0.0.1", IPCamApplication.getInstance().mOrewebP2P.getNodeLocalPort(this), mAccount, mPassword, path);
        return url(mIp, mPort, mAccount, mPassword, path);
    }

    public String getNodeInfoApi() { return url("/info.cgi"); }
    /** Answered without credentials. */
    public static String getNodeInfoApi(String ip, String port) { return url(ip, port, null, null, "/info.cgi"); }
    public static String getCameraModeApi(String ip, String port) { return url(ip, port, null, null, "/mode.cgi"); }
    public String getMultimediaApi() { return url("/multimedia.cgi"); }
    /** stream 0 high, 1 low. */
    public String getChannelMultimediaApi(int stream) { return url("/multimedia.cgi?stream=" + stream); }
    public String getMacApi() { return url("/mac.cgi"); }

    public static String getMacApi(String ip, String port, String account, String password) {
        return url(ip, port, account, password, "/mac.cgi");
    }

    public static String getSetKbroWirelessApi(String ip, String port, String account, String password, String ssid, String wifiPassword) {
        return url(ip, port, account, password, "/wifi.cgi?ssid=" + UrlUtil.encodePath(ssid) + "&key=" + UrlUtil.encodePath(wifiPassword));
    }

    public String getNameApi() { return url("/name.cgi"); }
    /** ch is 1-based; the title arrives already escaped. */
    public String setNVR_Camera_Title(int ch, String title) { return url("/name.cgi?ch=" + ch + "&title=" + title); }
    public String getIPCamSupportApi() { return url("/support.cgi"); }
    public String get2wayAudioApi() { return url("/twoway.cgi"); }
    public String get2wayAudioApi(int ch) { return url("/twoway.cgi?ch=" + ch); }
    public String getPtzApi() { return url("/ptz.cgi"); }
    public String getPtzApi(int ch) { return url("/ptz.cgi?ch=" + ch); }
    public String getRecordTimeApi() { return url("/recordtime.cgi"); }
    public String getIpcamBase64() { return url("/base64.cgi"); }
    public String getNVRfunctionSupportApi() { return url("/nvrfunction.cgi"); }
    public String setNVRaudioFirstAPI() { return url("/audiofirst.cgi"); }
    public String CheckFW() { return url("/firmware.cgi"); }
    public String getPushSetApi(boolean on) { return url("/push.cgi?on=" + (on ? 1 : 0)); }
    public String getAWSPushDeviceSetApi(boolean on, String mac) { return url("/push.cgi?on=" + (on ? 1 : 0) + "&mac=" + mac); }
    public String getPushPathApi(String push) { return url("/pushpath.cgi?push=" + push); }
    public String getPushPathApi(String push, int ch) { return url("/pushpath.cgi?push=" + push + "&ch=" + ch); }
    public String getPushVideoApi(String video) { return url("/file.cgi?path=" + video); }

    public String getSnapshotApi() { return url("/snapshot.cgi"); }
    public String getSnapshotApi(String minRes) { return url("/snapshot.cgi?res=" + minRes); }
    /** ch: video-server input as the caller numbers it. */
    public String getVideoServerSnapshotApi(int ch) { return url("/snapshot.cgi?input=" + ch); }
    public String getLiveSnapshotApi() { return url("/snapshot.cgi"); }
    public String getSnapshotFunctionApi() { return url("/snapshot.cgi?res=" + getResolution()); }
    public String getDvrSnapshotApi(int ch) { return url("/snapshot.cgi?ch=" + ch); }
    public String getMotionJpegApi(String size) { return url("/mjpeg.cgi?size=" + size); }
    public String getMotionJpegApi(String size, int ch) { return url("/mjpeg.cgi?size=" + size + "&ch=" + ch); }
    public String getAudioApi() { return url("/audio.cgi"); }

    public String getPtzCommandApi(int cmd, int speed) { return url("/ptzctrl.cgi?cmd=" + cmd + "&speed=" + speed); }
    public String getPtzCommandApi(int cmd, int ch, int speed) { return url("/ptzctrl.cgi?cmd=" + cmd + "&ch=" + ch + "&speed=" + speed); }
    public String getVideoServerPtzCommandApi(int cmd, int ch) { return url("/ptzctrl.cgi?cmd=" + cmd + "&ch=" + ch); }
    public String getPtzPointApi(int point) { return url("/preset.cgi?op=go&point=" + point); }
    public String getPtzPointApi(int point, int ch) { return url("/preset.cgi?op=go&point=" + point + "&ch=" + ch); }
    public String setPtzPointApi(int point) { return url("/preset.cgi?op=set&point=" + point); }
    public String setPtzPointApi(int point, int ch) { return url("/preset.cgi?op=set&point=" + point + "&ch=" + ch); }

    public String getLiveRecordApi() { return url("/liverecord.cgi"); }
    public String getLiveRecordApi(int ch) { return url("/liverecord.cgi?ch=" + ch); }
    public String getAlarmApi() { return url("/alarm.cgi"); }
    public String getAlarmApi(int ch) { return url("/alarm.cgi?ch=" + ch); }
    public String setAlarmApi(int op) { return url("/alarm.cgi?out=" + op); }
    public String setAlarmApi(int ch, int op) { return url("/alarm.cgi?ch=" + ch + "&out=" + op); }
    /** n is 1..3. */
    public String getRelaySupportApi() { return url("/relay.cgi"); }
    public String getRelayStateApi(int n) { return url("/relay.cgi?n=" + n); }
    public String getRelayNameApi(int n) { return url("/relay.cgi?n=" + n + "&name=1"); }
    public String setRelayStateApi(int n, int value) { return url("/relay.cgi?n=" + n + "&set=" + value); }

    /** SD card: the date list for null, else the files of that date. */
    public String getPlayBackApi(String date) { return url(date == null ? "/sdlist.cgi" : "/sdlist.cgi?date=" + date); }
    public String getPlayBackApi(Integer time, Integer index) { return url("/sdplay.cgi?time=" + time + "&index=" + index); }
    public String getPlayBackMotionImageApi(String date, String file) { return url("/sdimages.cgi?date=" + date + "&file=" + file); }
    public String getPlayBackImageApi(String path) { return url("/file.cgi?path=" + path); }
    public String getAvi(String path) { return url("/file.cgi?path=" + path); }

    public String getEventApi(Integer ch, Integer hdd) { return url("/event.cgi?ch=" + ch + "&hdd=" + hdd); }
    public String getEventApi_N1(Integer ch, Integer hdd) { return url("/event.cgi?ch=" + ch + "&hdd=" + hdd + "&format=n1"); }

    /** Record map of one local day (yyyyMMdd) and 0-based channel. */
    public static String getNVRRecordTimeApi(String ip, String port, String account, String password, String day, int ch) {
        return url(ip, port, account, password, "/recordmap.cgi?date=" + day + "&ch=" + ch);
    }

    /** "recordday=d1,d2,..." or, for QT, one "<Date>d</Date>" per line. */
    public static String getRecordDayAPI(String ip, String port, String account, String password, boolean isQT) {
        return url(ip, port, account, password, isQT ? "/recordday.cgi?format=tag" : "/recordday.cgi");
    }

    public String getNVR_Camera_Info(int ch, String ip, String port, String user, String pwd, int enable) {
        return url("/nvrcamera.cgi?ch=" + ch + "&ip=" + ip + "&port=" + port + "&user=" + user + "&pwd=" + pwd + "&enable=" + enable);
    }

    public String setNVR_Camera_Info(int ch, String ip, String port, String user, String pwd, int enable) {
        return getNVR_Camera_Info(ch, ip, port, user, pwd, enable) + "&set=1";
    }

    public String getNVR_Camera_CFG_Info() { return url("/cameracfg.cgi"); }
    public String getDVR_Camera_CFG_Info() { return url("/cameracfg.cgi?dvr=1"); }

    // ---- DVR stream (session from the stream's first 10 bytes) ----

    public String getCameraVideoStreamApi(int ch) { return url("/stream.cgi?ch=" + ch); }
    public String getCameraAudioStreamApi() { return url("/stream.cgi?audio=1"); }
    public String getVideoServer_StreamApi(int ch) { return url("/stream.cgi?ch=" + ch); }
    public String getVideoServer_AudioStreamApi(int ch) { return url("/stream.cgi?ch=" + ch + "&audio=1"); }

    /** Live channels start..start+num-1 of the session. */
    public String getStreamConfigApi(String session, int ch, boolean single, boolean hq, int videoNum) {
        return url("/streamconfig.cgi?session=" + session + "&start=" + ch + "&num=1&hq=" + (hq ? 1 : 0));
    }

    public String getStreamConfigApi(String session, int ch, boolean single, boolean hq, int start, int num, int max) {
        return url("/streamconfig.cgi?session=" + session + "&start=" + start + "&num=" + num + "&hq=" + (hq ? 1 : 0));
    }

    /** time is yyMMddHHmmss with a 0-based month. */
    public String getPlaybackConfigApi(String session, int ch, boolean single, String time, int videoNum) {
        return url("/playback.cgi?session=" + session + "&ch=" + ch + "&time=" + time);
    }

    public String getPlayback_Pause_ConfigApi(String session, int ch, boolean single) {
        return url("/playback.cgi?session=" + session + "&ch=" + ch + "&pause=1");
    }

    /** rate 0 normal, 1..3 forward and -1..-3 reverse at 2x, 4x, 8x; the label shows it when given. */
    public String getPlayback_Rate_ConfigApi(String session, int ch, boolean single, int rate, TextView label, int videoNum, Parameters.DeviceType type) {
        if (label != null)
            label.setText((rate < 0 ? "-" : "") + (1 << Math.abs(rate)) + "x");
        return url("/playback.cgi?session=" + session + "&ch=" + ch + "&rate=" + rate);
    }

    public String getPlayback_Stop_ConfigApi(String session, int ch, boolean single) {
        return url("/playback.cgi?session=" + session + "&ch=" + ch + "&stop=1");
    }
}
