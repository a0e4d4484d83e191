/*
 * Defines the message codes passed from the application's connect threads to the UI, and ties a
 * Handler to the application's single handler slot: register makes it the target of the refresh
 * messages, and deregister empties the slot.
 */
package com.sysavia.tracercam;

import android.content.Context;
import android.os.Handler;

import com.sysavia.tracercam.UIComponent.ProgressDialog;

public class IPCamHandler extends Handler {

    /**
     * Values for Message.what; the two data-refresh codes are sent by the application's connect
     * threads with the device's pool index in arg1.
     */
    public static final int MSG_ICPAM_DATA_REFRESH = 0xa001;
    public static final int MSG_DVR_DATA_REFRESH = 0xa002;
    public static final int MSG_IPCAM_IMAGE_REFRESH = 0xa003;
    public static final int MSG_PTZ_COMMAND_SENT = 0xc001;
    public static final int MSG_PTZ_TEST_DONE = 0xc002;
    public static final int MSG_ICPAM_SNAPSHOT_REFRESH = 0xb101;

    public static final int MSG_AUDIOPLAYER_ERROR = 0x9102;

    protected Context mContext;
    protected IPCamApplication mIPCamApplication;
    protected IPCamPool mIPCamPool;
    protected ProgressDialog mProgressDialog = null;

    /**
     * Handler() binds to the Looper of the constructing thread, so refresh messages posted by
     * worker threads are handled there; the pool kept is the one the application holds at this
     * moment.
     */
    public IPCamHandler(Context context) {
        super();
        this.mContext = context;
        this.mIPCamApplication = IPCamApplication.getInstance();
        this.mIPCamPool = mIPCamApplication.getIPCamPool();
    }

    /**
     * The application keeps one handler, so registering replaces any earlier one.
     */
    public void register() {
        mIPCamApplication.registerHandler(this);
    }

    /**
     * Clears the slot whichever handler is in it.
     */
    public void deregister() {
        mIPCamApplication.registerHandler(null); // unregister
    }
}
