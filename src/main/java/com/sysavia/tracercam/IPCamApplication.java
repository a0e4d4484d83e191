/*
 * Keeps the app-wide state in one Application instance: the pool of IP cameras and DVRs, what the
 * user has selected, the view mode, the DVR playback window and the permission flags. At start and
 * on each reload it marks every device as loading. It then runs one thread per device that, for a
 * node with a UID, brings up the P2P tunnel through mOrewebP2P, connects, and posts a refresh
 * message with the device index to the registered IPCamHandler, if any. After the camera threads
 * are started, one IPCamService command per camera asks for its image. Other classes reach this
 * state through getInstance, which onCreate sets.
 */
package com.sysavia.tracercam;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.zenvivio.OrewebP2PClient;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.P2ptunnel.P2pTunnelAgent;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IPCamApplication extends Application {

    /**
     * Key under PREF_NAME for the user's snapshot folder; getSnapshotDefaultPath falls back to a
     * DCIM folder when it is unset.
     */
    public static final String SNAPSHOT_PATH = "snapshot.Path";

    public static final boolean DEBUG = true;
    public static final String DEBUG_LOG_TAG = "iProSecu2";
    public static final boolean DEBUG_PRINT_OUT = true;

    public static final int DEFAULT_SPLIT_MODE = 4;

    public static final String PREF_NAME = "tw.com.hunt";

    /**
     * Values for mMode, set through setEnterMode and tested by inIPCamMode and inDvrMode;
     * MODE_UNDEFINED makes both tests false.
     */
    public static final int MODE_UNDEFINED = 0;
    public static final int MODE_IPCAM = 1;
    public static final int MODE_DVR = 2;

    /**
     * Values for mFwVersion; it starts undefined, so FwIsNew and FwIsOld both return false until
     * enterFwIsNew or enterFwIsOld is called.
     */
    private static final int FW_isUNDEFINED = 0;
    private static final int FW_isNEW = 1;
    private static final int FW_isOLD = 2;

    private IPCamPool mIPCamPool;
    private IPCamHandler mIPCamHandler = null;
    /**
     * The selection indexes hold -1 until their setters are called.
     */
    private Integer mIPCamSelected = -1;
    private Integer mDvrSelected = -1;
    private Integer mChannelSelected = -1;
    private Integer mVideoServerSelected = -1;
    private Integer mVideoServerChannelSelected = -1;
    /**
     * Start of playback in seconds since the epoch, which the formatters read back as UTC
     * wall-clock time; it is null until a setter runs.
     */
    private Integer mDvrPlaybackTime;
    /**
     * Added to mDvrPlaybackTime in getDvrPlayBackTimeLength, so it is in the same seconds; null
     * until setDvrPlaybackEndTime runs.
     */
    private Integer mRecordLength;

    /**
     * Expected number of entries in the pool's IPCam list; setRoadingState and setListViewLoading
     * rebuild the pool when the count differs, and it stays 0 until setRightListSize is called.
     */
    private int rightListSize = 0;
    private int mIPcamSplitMode;
    private int mMode;
    private int mFwVersion;

    private boolean readyForStartVideo = true;

    public boolean isP2pDevice = false;

    private boolean isCameraPermissoon = true;
    private boolean isMicroPermissoon = true;
    private boolean isAccountPermissoon = true;
    private boolean isReadStoragePermissoon = true;
    private boolean isWriteStoragePermissoon = true;
    private boolean isLocationPermissoon = true;

    private int mAudioSampleRate;

    /**
     * Threads from the last reconnectDevice call, one per DVR and one per IP camera.
     */
    private Thread[] initDVR = null;
    private Thread[] initIPcam = null;

    /**
     * Set in onCreate before the pool is built, so getInstance returns null before onCreate runs.
     */
    static IPCamApplication mInstance;

    public P2pTunnelAgent mTunnelAgent;
    /**
     * The one P2P client for the app; startP2P and the DVR threads start, stop and poll node
     * tunnels through it.
     */
    public OrewebP2PClient mOrewebP2P;

    public static IPCamApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* initialize member varibles */
        mMode = MODE_UNDEFINED;
        mFwVersion = FW_isUNDEFINED;
        mIPcamSplitMode = DEFAULT_SPLIT_MODE;

        // The build's application id picks the audio rate: 48000 Hz for com.sysavia.torch_camera, 8000
        // Hz for every other id.
        BuildConfig buildConfig = new BuildConfig();
        String applicationId = buildConfig.APPLICATION_ID;
        switch (applicationId) {
            case "com.sysavia.torch_camera":
                mAudioSampleRate = 48000;
                break;
            case "com.sysavia.tracercam":
            default:
                mAudioSampleRate = 8000;
                break;
        }

        // Created before the pool and the threads, because each init thread may use it to start a
        // tunnel.
        mOrewebP2P = new OrewebP2PClient(this);

        mInstance = this;
        // mIPCamPool must be assigned before the threads below are built, since their constructors
        // fetch their device through getIPCamPool.
        mIPCamPool = new IPCamPool(this);

        // Every device is marked loading before any connect thread is started.
        for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
            IPCamController ipcam = mIPCamPool.getIPCam(i);
            ipcam.getState().setLoading();
        }
        for (int i = 0; i < mIPCamPool.getDvrSize(); i++) {
            DvrController dvr = mIPCamPool.getDvr(i);
            dvr.getState().setLoading();
        }

        // DVRs here wait for their P2P tunnel before connecting; the later reload paths use
        // InitiateDvr, which restarts the tunnel first.
        for (int row = 0; row < mIPCamPool.getDvrSize(); row++) {
            InitiateDvrP2PWaiting initiateDvr = new InitiateDvrP2PWaiting(row);
            initiateDvr.start();
        }
        for (int col = 0; col < mIPCamPool.getIpcamSize(); col++) {
            InitiateIpcam initiateIpcam = new InitiateIpcam(col);
            initiateIpcam.start();
        }
        // These image requests go out at once, without waiting for the camera threads above, which
        // sleep index × 100 ms before they connect.
        for (int col = 0; col < mIPCamPool.getIpcamSize(); col++) {
            final IPCamController ipcam = mIPCamPool.getIPCam(col);

            Intent intentIpcam = new Intent(IPCamApplication.this, IPCamService.class);
            intentIpcam.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
            intentIpcam.putExtra("IPCamId", ipcam.getSite().getId());
            startService(intentIpcam);
        }

        LogUtil.setup(LogUtil.DebugLevel.VERBOSE, "Hunt iProSecu v.3");
        UidUtil.setup(IPCamApplication.this);
    }

    /**
     * The folder saved as SNAPSHOT_PATH, else for example <external storage>/DCIM/<app_name>,
     * with the name taken from the app's string resource.
     */
    public static String getSnapshotDefaultPath(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(SNAPSHOT_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM" + File.separator + context.getResources().getString(R.string.app_name));
    }

    public IPCamPool getIPCamPool() {
        return mIPCamPool;
    }

    public Integer getIPCamSelected() {
        return mIPCamSelected;
    }

    public void setIPCamSelected(Integer cameraSelected) {
        this.mIPCamSelected = cameraSelected;
    }

    public Integer getDvrSelected() {
        return mDvrSelected;
    }

    public void setDvrSelected(Integer dvrSelected) {
        this.mDvrSelected = dvrSelected;
    }

    public Integer getChannelSelected() {
        return mChannelSelected;
    }

    public void setChannelSelected(Integer channelSelected) {
        this.mChannelSelected = channelSelected;
    }

    public void setVideoServerSelected(Integer videoServerSelected) {
        this.mVideoServerSelected = videoServerSelected;
    }

    public Integer getVideoServerSelected() {
        return mVideoServerSelected;
    }

    public void setVideoServerChannelSelected(Integer videoServerChannelSelected) {
        this.mVideoServerChannelSelected = videoServerChannelSelected;
    }

    public Integer getVideoServerChannelSelected() {
        return mVideoServerChannelSelected;
    }

    public void registerHandler(IPCamHandler handler) {
        this.mIPCamHandler = handler;
    }

    public IPCamHandler getHandler() {
        return mIPCamHandler;
    }

    public void setEnterMode(int mode) {
        this.mMode = mode;
    }

    public boolean inIPCamMode() {
        return (mMode == MODE_IPCAM);
    }

    public boolean inDvrMode() {
        return (mMode == MODE_DVR);
    }

    public boolean FwIsNew() {
        return (mFwVersion == FW_isNEW);
    }

    public boolean FwIsOld() {
        return (mFwVersion == FW_isOLD);
    }

    public void enterFwIsNew() {
        this.mFwVersion = FW_isNEW;
    }

    public void enterFwIsOld() {
        this.mFwVersion = FW_isOLD;
    }

    public Integer getDvrPlaybackTime() {
        return mDvrPlaybackTime;
    }

    public Integer getRecordLength() {
        return mRecordLength;
    }

    /**
     * End of the playback window in seconds; both fields must be set first, as unboxing a null
     * Integer throws.
     */
    public Integer getDvrPlayBackTimeLength() {
        return mDvrPlaybackTime + mRecordLength;
    }

    /**
     * Example of the month step: a formatted month "03" comes back as "02", and "01" comes back as
     * "00".
     */
    public String getDvrPlaybackTimeString() {
        /* get year/month/date/hour:minute:second from UTC, month counted from zero */
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.TAIWAN);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDvrPlaybackTime * 1000L);
        String monthSTR = sdf.format(cal.getTime());

        // Chars 2–3 of "yyMMddHHmmss" are the month; both branches splice the shifted value back
        // the same way, and only the zero padding differs.
        int monthINT = Integer.valueOf(monthSTR.substring(2, 4));
        monthINT = monthINT - 1;

        String monthStrCHECK = String.valueOf(monthINT);
        String monthSTRallChange;

        if (monthINT < 10) {
            monthStrCHECK = "0" + monthStrCHECK;
            monthSTRallChange = monthSTR.substring(0, 2) + monthStrCHECK + monthSTR.substring(4);
        } else {
            monthSTRallChange = monthSTR.substring(0, 2) + monthStrCHECK + monthSTR.substring(4);
        }

        return monthSTRallChange;
    }

    /**
     * Adds time seconds to the playback start and formats the time of day of the result in UTC.
     */
    public String getDvrPlaybackTimeStringEnd_format(int time) {
        /* get hour:minute:second from UTC */
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();

        time = time + mDvrPlaybackTime;
        cal.setTimeInMillis(time * 1000L);

        cal.roll(Calendar.MONTH, -1);

        return sdf.format(cal.getTime());
    }

    /**
     * Same offset as the end formatter but without the month step: a start of 3600 with time 90
     * gives "01:01:30".
     */
    public String getDvrPlaybackTimeStringStart_formatText(int time) {
        /* get hour:minute:second from UTC */
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();

        time = time + mDvrPlaybackTime;
        cal.setTimeInMillis(time * 1000L);
        return sdf.format(cal.getTime());
    }

    /**
     * Offsets the start by time seconds, then shifts the month as getDvrPlaybackTimeString does;
     * for example, a month "12" becomes "11".
     */
    public String getDvrPlaybackTimeStringStart_formatPlayBack(int time) {
        /* get year/month/date/hour:minute:second from UTC, month counted from zero */
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.TAIWAN);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();

        time = time + mDvrPlaybackTime;
        cal.setTimeInMillis(time * 1000L);
        String monthSTR = sdf.format(cal.getTime());

        int monthINT = Integer.valueOf(monthSTR.substring(2, 4));
        monthINT = monthINT - 1;

        String monthStrCHECK = String.valueOf(monthINT);

        // monthStrCHECK is always two chars here, since months 1–12 minus one give 0–11 and single
        // digits are padded, so getChars overwrites exactly positions 2 and 3.
        if (monthINT < 10) {
            monthStrCHECK = "0" + monthStrCHECK;
            char[] text = monthSTR.toCharArray();
            monthStrCHECK.getChars(0, 2, text, 2);
            return String.copyValueOf(text);
        } else {
            char[] text = monthSTR.toCharArray();
            monthStrCHECK.getChars(0, 2, text, 2);
            return String.copyValueOf(text);
        }
    }

    public void setDvrPlaybackTime(Integer time) {
        this.mDvrPlaybackTime = time;
    }

    /**
     * Parses "yyyyMMddHHmmss" in the default zone, then adds the zone offset at that time. The
     * result, formatted in UTC, shows the same wall-clock time. Example: "20240101080000" in UTC+8
     * gives 1704067200.
     */
    public void setDvrPlaybackTime_pushvideo(String time) {
        TimeZone tz = TimeZone.getDefault();

        long _time = 0;
        try {
            // No zone is set on this format, so the text is read as local time in the default
            // zone, the same tz whose offset is added below.
            final DateFormat sdfT = new SimpleDateFormat("yyyyMMddHHmmss");
            final Date dateT = sdfT.parse(time);
            _time = dateT.getTime();

        } catch (ParseException e) {
            // On a parse failure _time stays 0, so the stored time becomes the zone's offset at
            // the epoch.
            e.printStackTrace();
        }

        // Milliseconds become whole seconds, narrowed to int.
        Integer set = (int) (_time / 1000);
        // The offset in seconds, with the DST saving only when it applies at that time.
        set = set + tz.getOffset(_time) / 1000;
        this.mDvrPlaybackTime = set;
    }

    /**
     * A count of 0 stores 10 instead, so with a start of 1000, getDvrPlayBackTimeLength then
     * returns 1010.
     */
    public void setDvrPlaybackEndTime(Integer count) {
        if (count != 0) {
            this.mRecordLength = count;
        } else {
            this.mRecordLength = 10;
        }
    }

    /**
     * Reconnects only the IP cameras of the current pool: each one is marked loading, given its
     * staggered connect thread and sent an image request, while the pool is not rebuilt and DVRs
     * are left alone.
     */
    public void setListView() {
        for (int j = 0; j < mIPCamPool.getIpcamSize(); j++) {
            IPCamController ipcam = mIPCamPool.getIPCam(j);
            ipcam.getState().setLoading();
        }
        for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
            InitiateIpcam initiateIpcam = new InitiateIpcam(i);
            initiateIpcam.start();
        }
        for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
            final IPCamController ipcam = mIPCamPool.getIPCam(i);

            final Intent intentIpcam = new Intent(IPCamApplication.this, IPCamService.class);
            intentIpcam.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
            intentIpcam.putExtra("IPCamId", ipcam.getSite().getId());
            startService(intentIpcam);
        }
    }

    /**
     * Only resets state: when the pool's IPCam list no longer has rightListSize entries the pool
     * is cleared and rebuilt, then every DVR and IP camera is marked loading; no connect thread is
     * started.
     */
    public void setRoadingState() {
        if (mIPCamPool.getIPCamList().size() != rightListSize) {
            mIPCamPool.removeAll();
            mIPCamPool = new IPCamPool(this);
        }
        for (int i = 0; i < mIPCamPool.getDvrSize(); i++) {
            DvrController dvr = mIPCamPool.getDvr(i);
            dvr.getState().setLoading();
        }
        for (int j = 0; j < mIPCamPool.getIpcamSize(); j++) {
            IPCamController ipcam = mIPCamPool.getIPCam(j);
            ipcam.getState().setLoading();
        }
    }

    /**
     * Joins each connect thread before starting the next, so the caller blocks until all have run
     * in turn, and the image requests go out only afterwards. With three DVRs the start delays
     * alone add up to 0 + 1 + 2 s, and each tunnel restart can add up to 10 s more.
     */
    public void reconnectDevice() {
        initDVR = new InitiateDvr[mIPCamPool.getDvrSize()];
        initIPcam = new InitiateIpcam[mIPCamPool.getIpcamSize()];
        for (int i = 0; i < mIPCamPool.getDvrSize(); i++) {
            initDVR[i] = new InitiateDvr(i);
            initDVR[i].start();
            try {
                initDVR[i].join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
            initIPcam[i] = new InitiateIpcam(i);
            initIPcam[i].start();
            try {
                initIPcam[i].join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
            final IPCamController ipcam = mIPCamPool.getIPCam(i);

            final Intent intentIpcam = new Intent(IPCamApplication.this, IPCamService.class);
            intentIpcam.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
            intentIpcam.putExtra("IPCamId", ipcam.getSite().getId());
            startService(intentIpcam);
        }
    }

    /**
     * Starts the P2P tunnel of a node with a UID, after stopping it first when restart is set (a
     * start alone does nothing for a UID already started), then waits up to 10 s for its local port.
     */
    public void startP2P(NodeSite site, boolean restart) {
        if (restart)
            mOrewebP2P.stopService(site);
        mOrewebP2P.startService(site);
        // Polls once a second while the local port reads "-1", for at most 10 polls, and returns
        // whether or not a port appeared.
        for (int waite = 0; waite < 10 && mOrewebP2P.getNodeLocalPort(site).equals("-1"); waite++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setRightListSize(int size) {
        this.rightListSize = size;
    }

    /**
     * Always builds a fresh pool, and builds it once more if its IPCam list size differs from
     * rightListSize. It then marks everything loading, starts DVR threads that restart their
     * tunnels and IP camera threads that do not. These threads are not joined, so the image
     * requests are sent while the connections are still in progress.
     */
    public void setListViewLoading() {
        LogUtil.d("Test-rightListSize", "rightListSize = " + rightListSize);
        mIPCamPool = new IPCamPool(this);
        LogUtil.d("Test-rightListSize", "AfterListSize = " + mIPCamPool.getIPCamList().size());
        if (mIPCamPool.getIPCamList().size() != rightListSize) {
            mIPCamPool.removeAll();
            mIPCamPool = new IPCamPool(this);
            LogUtil.d("Test-rightListSize", "AfterAgainListSize = " + mIPCamPool.getIPCamList().size());
        }
        for (int i = 0; i < mIPCamPool.getDvrSize(); i++) {
            DvrController dvr = mIPCamPool.getDvr(i);
            dvr.getState().setLoading();
        }
        for (int i = 0; i < mIPCamPool.getDvrSize(); i++) {
            InitiateDvr initiateDvr = new InitiateDvr(i);
            initiateDvr.start();
        }
        for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
            IPCamController ipcam = mIPCamPool.getIPCam(i);
            ipcam.getState().setLoading();
        }
        for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
            InitiateIpcam initiateIpcam = new InitiateIpcam(i);
            initiateIpcam.start();
        }
        for (int i = 0; i < mIPCamPool.getIpcamSize(); i++) {
            final IPCamController ipcam = mIPCamPool.getIPCam(i);
            final Intent intentIpcam = new Intent(IPCamApplication.this, IPCamService.class);
            intentIpcam.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD_IMAGE);
            intentIpcam.putExtra("IPCamId", ipcam.getSite().getId());
            startService(intentIpcam);
        }
    }

    /**
     * Shows at once a dialog whose only button is an OK that just dismisses it; mContext has to be
     * one that can show a dialog, such as an Activity.
     */
    public void createDialog(Context mContext, String title, String message) {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(message);
        mAlertDialog.setNegativeButton(mContext.getString(R.string.dialog_ok), null);
        mAlertDialog.create().show();
    }

    public void setIpcamSplitMode(int mode) {
        this.mIPcamSplitMode = mode;
    }

    public int getIpcamSplitMode() {
        return mIPcamSplitMode;
    }

    public void setReadyStartVideo(boolean state) {
        readyForStartVideo = state;
    }

    public boolean getReadyStartVideo() {
        return readyForStartVideo;
    }

    public void setCameraPermissoon(boolean permission) {
        isCameraPermissoon = permission;
    }

    public boolean getCameraPermissoon() {
        return isCameraPermissoon;
    }

    public void setMicroPermissoon(boolean permission) {
        isMicroPermissoon = permission;
    }

    public boolean getMicroPermissoon() {
        return isMicroPermissoon;
    }

    public void setAccountPermissoon(boolean permission) {
        isAccountPermissoon = permission;
    }

    public boolean getAccountPermissoon() {
        return isAccountPermissoon;
    }

    public void setWriteStoragePermissoon(boolean permission) {
        isWriteStoragePermissoon = permission;
    }

    public boolean getWriteStoragePermissoon() {
        return isWriteStoragePermissoon;
    }

    public void setLocationPermissoon(boolean permission) {
        isLocationPermissoon = permission;
    }

    public boolean getLocationPermissoon() {
        return isLocationPermissoon;
    }

    /**
     * Fixed in onCreate from the application id.
     */
    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    /**
     * Per-camera connect thread; the device is looked up when the thread is built, so a later pool
     * swap does not change which device it connects.
     */
    private class InitiateIpcam extends Thread {
        int mIpcamSn;
        IPCamController mIpcam;

        public InitiateIpcam(int sn) {
            this.mIpcamSn = sn;
            this.mIpcam = getIPCamPool().getIPCam(mIpcamSn);
        }

        @Override
        public void run() {
            try {
                // Staggers the starts by index: camera 3 waits 300 ms.
                Thread.sleep(mIpcamSn * 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mIpcam.getSite().getUid() != null) {
                // No restart here, so a tunnel already started for this UID is kept.
                startP2P(mIpcam.getSite(), false);
            }
            // Connects even when the wait for a local port ran out.
            mIpcam.connect();
            // mIPCamHandler is read on this worker thread; with no registered handler the result
            // is not reported, and arg1 carries the pool index.
            if (mIPCamHandler != null) {
                Message msg = new Message();
                msg.what = IPCamHandler.MSG_ICPAM_DATA_REFRESH;

                msg.arg1 = mIpcamSn;
                mIPCamHandler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * DVR thread used at start. Unlike InitiateDvr, it starts the tunnel without stopping it first
     * and waits in two phases: up to 10 s for a nonzero connection status, then up to 10 s for a
     * local port. DVR index 2 may therefore wait 2 + 20 s before it connects.
     */
    private class InitiateDvrP2PWaiting extends Thread {
        int mDvrSn;
        DvrController mDvr;

        InitiateDvrP2PWaiting(int sn) {
            this.mDvrSn = sn;
            this.mDvr = getIPCamPool().getDvr(mDvrSn);
        }

        @Override
        public void run() {
            try {
                // DVR n waits n seconds.
                Thread.sleep(mDvrSn * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mDvr.getSite().getUid() != null) {
                int waite = 0;
                mOrewebP2P.startService(mDvr.getSite());
                while (getInstance().mOrewebP2P.getNodeConnectionStatus(mDvr.getSite()) == 0 && waite < 10) {
                    waite++;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                waite = 0;
                while (getInstance().mOrewebP2P.getNodeLocalPort(mDvr.getSite()).equals("-1") && waite < 10) {
                    waite++;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Connects whether or not either wait succeeded.
            mDvr.connect();
            if (mIPCamHandler != null) {
                Message msg = new Message();
                msg.what = IPCamHandler.MSG_DVR_DATA_REFRESH;
                msg.arg1 = mDvrSn;
                mIPCamHandler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Staggered DVR connect after restarting its P2P tunnel. Each index adds 1 s of delay.
     */
    private class InitiateDvr extends Thread {
        int mDvrSn;
        DvrController mDvr;

        public InitiateDvr(int sn) {
            this.mDvrSn = sn;
            this.mDvr = getIPCamPool().getDvr(mDvrSn);
        }

        @Override
        public void run() {
            try {
                Thread.sleep(mDvrSn * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mDvr.getSite().getUid() != null) {
                // restart true stops any earlier tunnel for this UID before starting it again.
                startP2P(mDvr.getSite(), true);
            }

            mDvr.connect();
            // Reports with MSG_DVR_DATA_REFRESH and the DVR index in arg1, when a handler is
            // registered.
            if (mIPCamHandler != null) {
                Message msg = new Message();
                msg.what = IPCamHandler.MSG_DVR_DATA_REFRESH;

                msg.arg1 = mDvrSn;
                mIPCamHandler.sendMessage(msg);
            }
            super.run();
        }
    }
}
