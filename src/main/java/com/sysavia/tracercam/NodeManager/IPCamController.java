/*
 * Drives one IP camera, or one video-server channel, over HTTP. connect() runs the base handshake
 * and then probes the MAC, PTZ, two-way audio, playback and stream settings into the shared node
 * state and site. After that, the snapshot methods fetch still images into mSnapshot, and the MJ
 * methods pull motion-JPEG frames into the same field. The PTZ, alarm, record and playback methods
 * each send their own requests. setLiveRecord and setAlarmOut run on new threads and answer
 * through a callback. Most other failures are logged and turned into false, null or a state
 * change.
 */
package com.sysavia.tracercam.NodeManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.tracercam.ConnectionManager.G711ULawDecoder;
import com.sysavia.tracercam.ConnectionManager.NodeConnection;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.R;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class IPCamController extends NodeController {
    private static final String TAG = "IPCamController";
    private MJStreamController mController = null;
    private G711ULawDecoder mULawDecoder = null;
    /**
     * This field hides the base class's connection of the same name. Methods here use this one,
     * which stays null until connect() reaches an IP camera or video server, while the base
     * connect steps use the inherited one.
     */
    private NodeConnection mConnection = null;
    /**
     * Latest image, shared by the snapshot and motion-JPEG paths; a fetch that yields nothing
     * leaves the previous image in place.
     */
    private Bitmap mSnapshot = null;
    /**
     * Last frame that decoded successfully in updateMJ, used to restore mSnapshot when a new frame
     * fails to decode.
     */
    private Bitmap mSnapshot2 = null;
    /**
     * Size limit passed to openImageUrlWithConstraint for playback images.
     */
    private static final int IMAGE_CONSTRAINT_LOG = 200;

    /**
     * Bounds passed to ImageUtil.ResizeBitmap for the video-server snapshots and for
     * updateSnapshot's camera snapshot.
     */
    private static final int IMAGE_WIDTH_VGA = 640;
    private static final int IMAGE_HEIGHT_VGA = 480;

    public IPCamController(NodeSite site) {
        super(site);
    }

    public Bitmap getSnapshot() {
        return this.mSnapshot;
    }

    public void setSnapshot(Bitmap bmp) {
        this.mSnapshot = bmp;
    }

    public void setSnapshot(Drawable d) {
        // Throws ClassCastException unless the drawable is a BitmapDrawable.
        this.mSnapshot = ((BitmapDrawable)d).getBitmap();
    }
    /**
     * @return the current error message
     */
	@Override
    public String connect() {
        // Base connect marks the node loading, reads its type and flags, and loads multimedia
        // settings. Its message is what this method returns, except when the MAC step fails on
        // authorization.
        String errorMessage = super.connect();

        if(mState.isOnline()) {
            // Only IP cameras and video servers get a connection; any other node type is marked as
            // a bad position and the remaining probes are skipped.
            if(mState.isIPCam||mState.isVideoServer)
                mConnection = new NodeConnection();
            else{
                mState.setBadPosition();
                return errorMessage;
            }

            /* try to get mac  */
            String macApi = null;
            macApi =  mSite.getMacApi();
            String macText = null;
            try{
                macText = mConnection.getTextFromURL(macApi);
            }
            catch(Exception e){
                String errMsg = e.getMessage();

                // A bad-authorization failure ends connect with "MacAuthBad"; any other failure
                // leaves macText null, so the site's MAC is not touched.
                if(errMsg==NodeConnection.ExceptionConnectionBadAuth){
                    return "MacAuthBad";
                }
            }

            if(macText!=null){
                String mac = "";
                // The reply is key=value lines separated by <br>; for example
                // "a=1<br>LMAC_address=V" yields V. If no LMAC_address key appears, an empty
                // string is stored, and a value holding a second = is cut at it.
                String[] macSplit =  macText.split("<br>");
                for(int i=0; i<macSplit.length; i++){
                    String[] twoString = macSplit[i].split("=");
                    if(twoString.length>=2) {
                        String str1 = twoString[0];
                        String str2 = twoString[1];
                        if(str1.equalsIgnoreCase("LMAC_address")) {
                            mac = str2;
                            break;
                        }
                    }
                }
                mSite.setMac(mac);
            }

            /* try to get ptz-state  */
            try {
                Hashtable<String, String> ptz = null;
                // A video server reads the PTZ state of its selected channel; a PTZ failure is
                // only logged and connect carries on.
                if(mSite.isVideoServer()){
                    int CH = mSite.getVideoServerCH();
                    ptz = mConnection.openXmlUrl(mSite.getPtzApi(CH) );
                }else{
                    ptz = mConnection.openXmlUrl(mSite.getPtzApi() );
                }

                mState.setPtz(ptz);
            } catch (Exception e) {
                e.printStackTrace();
            }

            /* try to get two way audio state */
            try {
                // Read through UrlUtil rather than the node connection, and the raw reply goes to
                // set2wayAudio.
                String twoWayAudio = UrlUtil.getString(mSite.get2wayAudioApi());
                LogUtil.e("IPCam 2way: "+twoWayAudio);

                mState.set2wayAudio(twoWayAudio);
            } catch (Exception e) {
                e.printStackTrace();
            }

            /* try to get has play back  */
            {
                try {
                    // getPlayBack(null) returns null for an empty reply, a "no sd card" reply or
                    // any failure, so playback is flagged only when a list comes back. split
                    // always yields at least one entry, so get(0) exists.
                    ArrayList<String> multimedia = getPlayBack(null);
                    if(multimedia == null) {
                        mState.hasPlayBack = false;
                    }
                    else {
                        LogUtil.d(multimedia.get(0));
                        mState.hasPlayBack = true;
                    }
                }
                catch (Exception e) {
                    setNodeModeByErrorMessage(mState, e.getMessage());
                }
            }

            /* try to get multimedia  */
            try {
                // Channel 0 feeds the higher stream and channel 1 the lower. If any of the three
                // requests fails, the later ones are skipped and the error may set the node
                // offline or bad account.
                Hashtable<String, String> multimedia = mConnection.openXmlUrl(mSite.getMultimediaApi());
                mState.setMultimedia(multimedia);

                Hashtable<String, String> streamHigher = mConnection.openXmlUrl(mSite.getChannelMultimediaApi(0));
                Hashtable<String, String> streamLower = mConnection.openXmlUrl(mSite.getChannelMultimediaApi(1));
                mSite.setStreamHigher(streamHigher, streamLower);
            } catch (Exception e) {
                setNodeModeByErrorMessage(mState, e.getMessage());
            }
        }

        return errorMessage;
    }

    /**
     * Repeats connect's playback probe on a new thread, so hasPlayBack is written from that thread
     * and may change after this returns.
     */
    public void detectPlayBack() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> playBack = getPlayBack(null);
                    if(playBack == null)
                        mState.hasPlayBack = false;
                    else {
                        LogUtil.d(playBack.get(0));
                        mState.hasPlayBack = true;
                    }
                }
                catch (Exception e) {
                    setNodeModeByErrorMessage(mState, e.getMessage());
                }

            }
        }).start();
    }

    /**
     * Stores a new image in mSnapshot only when one arrives and returns whether it did; otherwise
     * the previous image stays.
     */
    public boolean updateSnapshot() {
        Bitmap snapshot = null;
        if(mSite.isVideoServer()){
            // The channel snapshot API numbers channels from 1, so channel 0 becomes 1. That API
            // is tried only when the plain snapshot API yields nothing.
            int channelFormat = mSite.getVideoServerCH() + 1;
            snapshot = ImageUtil.ResizeBitmap(mSite.getSnapshotApi(), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
            if( snapshot == null)
                snapshot = ImageUtil.ResizeBitmap(mSite.getVideoServerSnapshotApi(channelFormat), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
        }
        else{
            // Requests the snapshot at the minimum resolution that connectCameraType read from
            // node info.
            snapshot = ImageUtil.ResizeBitmap(mSite.getSnapshotApi(getState().getMinRes()), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
            LogUtil.e("Snapshot: "+mSite.getSnapshotApi(getState().getMinRes()));
        }

        if(snapshot!=null) {
            mSnapshot = snapshot;
        }
        if(snapshot == null)
            return false;
        else
            return true;
    }

    /**
     * Returns null when the update failed, even if an older image is still held.
     */
    public Bitmap updateAndGetSnapShot() {
        boolean isUpdate = updateSnapshot();
        if(isUpdate)
            return mSnapshot;
        else
            return null;
    }
    /**
     * Like updateSnapshot, but a video server with one video uses the live snapshot API, and a
     * camera decodes the snapshot-function stream directly.
     */
    public boolean updateSnapshotFunction() {
        Bitmap snapShot = null;
        if(mSite.isVideoServer()){
            if(mState.getVideoNumber()==1)
            {
                snapShot = ImageUtil.ResizeBitmap(mSite.getLiveSnapshotApi(), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
            }
            else
            {
                int channelFormat = mSite.getVideoServerCH() + 1;
                snapShot = ImageUtil.ResizeBitmap( mSite.getVideoServerSnapshotApi(channelFormat), IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
            }
        }
        else{
            InputStream i = UrlUtil.getInputStream(mSite.getSnapshotFunctionApi() );
            try {
            BitmapFactory.Options options;
            String resWidth;
            String resHeight;
            // Named resolutions map to sizes: vga 640x480, qvga 320x240, qqvga 176x144. Anything
            // else must read WIDTHxHEIGHT; for example "1280x720" gives "1280" and "720". A value
            // without x makes substring throw, and a non-numeric part makes Integer.valueOf throw;
            // either exception leaves the method after finally closes the stream.
            if(mSite.getResolution().equals("vga")) {
                resWidth = "640";
                resHeight = "480";
            }
            else if(mSite.getResolution().equals("qvga")) {
                resWidth = "320";
                resHeight = "240";
            }
            else if(mSite.getResolution().equals("qqvga")) {
                resWidth = "176";
                resHeight = "144";
            }
            else {
                resWidth = mSite.getResolution().substring(0, mSite.getResolution().indexOf("x"));
                resHeight = mSite.getResolution().substring(mSite.getResolution().indexOf("x")+1, mSite.getResolution().length());
            }
            if( i!= null )
            {
                options = new BitmapFactory.Options();
                snapShot = ImageUtil.ResizeBitmap(mSite.getSnapshotApi() , Integer.valueOf(resWidth), Integer.valueOf(resHeight), true);
                snapShot = BitmapFactory.decodeStream( i , null, options);

            }
            } finally {
                // Closes the stream on every path, including when parsing the resolution throws.
                if (i != null) {
                    try { i.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }
            LogUtil.e("Snapshot: "+mSite.getSnapshotFunctionApi());
        }

        if(snapShot!=null) {
            mSnapshot = snapShot;
        }

        if(snapShot == null)
            return false;
        else
            return true;
    }

    public Bitmap updateAndGetSnapShotFunction() {
        boolean isUpdate = updateSnapshotFunction();
        if(isUpdate)
            return mSnapshot;
        else
            return null;
    }


    /**
     * Must run after connect and before updateMJ or stopMJ, which use the controller it creates.
     * The stream size comes from getMjSize, here "cif", and frames are split at the base class's
     * "--" boundary prefix.
     */
    public void playMJ() throws Exception {
        InputStream inputStream = mConnection.getInputStreamFromUrl(mSite.getMotionJpegApi(getMjSize()));
        mController = new MJStreamController(inputStream, this.MJ_BOUNDARY_PREFIX);
    }

    /**
     * Pulls one JPEG from the stream and returns true whenever bytes arrived, even if they fail to
     * decode; in that case the last good frame is put back. Returns false when no sequence is
     * available.
     */
    public boolean updateMJ() throws DecoderException {
        byte[] jpeg = mController.getMJSequence();

        if(jpeg != null) {

            mSnapshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if(mSnapshot!=null)
            { mSnapshot2 = mSnapshot;}
            else
            { mSnapshot = mSnapshot2; }

            return true;
        }
        return false;
    }

    public void stopMJ(){
        mController.closeMJStream();
    }

    /**
     * Stops any earlier decoder first, so only one decoder is referenced, then starts a new one
     * that reports through the handler.
     */
    public void playAudio(IPCamHandler ipCamHandler) {
        stopAudio();
        mULawDecoder = new G711ULawDecoder(mSite.getAudioApi(), ipCamHandler);
        mULawDecoder.setRunning(true);
        mULawDecoder.start();
    }

    public void stopAudio() {
        // Stopping only clears the decoder's running flag and drops the reference; nothing here
        // waits for its thread to finish.
        if( mULawDecoder != null ) {
            mULawDecoder.setRunning(false);
            mULawDecoder = null;
        }

    }

    /**
     * Returns true once the request is sent without an exception, whatever the camera answers. For
     * a video server the command is built from the channel, and value is not passed.
     */
    public boolean setPTZ(int control, int value) {
        try {
            if(mSite.isVideoServer()){
                int CH = mSite.getVideoServerCH();
                mConnection.openUrl(mSite.getVideoServerPtzCommandApi(control, CH));
            }else{
                mConnection.openUrl(mSite.getPtzCommandApi(control, value));
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same channel handling and true/false rule as setPTZ, using getPtzPointApi; setPTZSavePoint
     * mirrors it with setPtzPointApi.
     */
    public boolean setPTZLoadPoint(int type) {
        try {
            if(mSite.isVideoServer()){
                int CH = mSite.getVideoServerCH();
                mConnection.openUrl(mSite.getPtzPointApi(type, CH));
            }else{
                mConnection.openUrl(mSite.getPtzPointApi(type));
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setPTZSavePoint(int type) {
        try {
            if(mSite.isVideoServer()){
                int CH = mSite.getVideoServerCH();
                mConnection.openUrl(mSite.setPtzPointApi(type, CH));
            }else{
                mConnection.openUrl(mSite.setPtzPointApi(type));
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /********** Function Settings **********/

    public void setLiveRecord(final HuntNetworkCallback callback) {

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                String resultStr;
                try {
                    resultStr = mConnection.getTextFromURL(mSite.getLiveRecordApi());
                } catch (Exception e) {
                    e.printStackTrace();
                    resultStr = null;
                }
                LogUtil.d("setLiveRecord"+resultStr);
                // The callback fires only when the node has an SD card. status=1 reports success
                // and status=0 reports failure, while any other status reply gets no callback. A
                // null or non-status reply reports unsupported.
                if(mState.isSDCard()) {
                    if(resultStr!=null&&resultStr.startsWith("status")){
                        if(resultStr.startsWith("status=1"))
                            callback.onGetResponse(R.string.live_record_success);
                        else if(resultStr.startsWith("status=0"))
                            callback.onGetResponse(R.string.live_record_fail);
                    } else
                        callback.onGetResponse(R.string.live_record_unsupport);
                }

            }
        });
        task.start();
    }

    /**
     * Reads the current alarm output on a new thread, then writes the opposite value. The callback
     * reports on or off for a status=1 reply, failure for status=0, and unsupported when the first
     * read is not a status reply. An exception in either request ends the thread with no callback.
     */
    public void setAlarmOut(final HuntNetworkCallback callback) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String resultStr = mConnection.getTextFromURL(mSite.getAlarmApi());
                    LogUtil.d( "setAlarmOut: " + resultStr);

                    int alarmOp;
                    if(resultStr!=null&&resultStr.startsWith("status")){
                        // toggle: currently on -> switch off, otherwise switch on
                        if(resultStr.startsWith("status=1"))
                            alarmOp = 0;
                        else
                            alarmOp = 1;

                        String resultStr2 = mConnection.getTextFromURL(mSite.setAlarmApi(alarmOp));
                        LogUtil.d( "setAlarmOut: " + resultStr2);
                        if(resultStr2!=null&&resultStr2.startsWith("status")){
                            if(resultStr2.startsWith("status=1"))
                                callback.onGetResponse(alarmOp==1 ? R.string.alarm_on : R.string.alarm_off);
                            else if(resultStr2.startsWith("status=0"))
                                callback.onGetResponse(R.string.alarm_fail);
                        }
                    } else
                        callback.onGetResponse(R.string.alarm_unsupport);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        task.start();
    }

    /**
     * Returns null for an empty reply, for a reply starting with "no sd card" in any letter case,
     * or for any failure, including a null reply; otherwise it returns the reply split on <br>.
     * Any non-empty reply sets SingleIPCamView.recPlaybackMsg, the no-SD-card one included.
     */
    public ArrayList<String> getPlayBack(String date) {
        ArrayList<String> playBack = new ArrayList<String>();
        try {
            String playBackStr =  mConnection.getTextFromURL(mSite.getPlayBackApi(date));
            String end =  playBackStr.toLowerCase();
            if(playBackStr.equals(""))
                return null;

            SingleIPCamView.recPlaybackMsg = true;
            if(end.startsWith("no sd card")) {
                return null;
            }
            else {
                String[] days = playBackStr.split("<br>");
                for(int i=0; i < days.length; i++) {
                    playBack.add(days[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        return playBack;
    }

    /**
     * Returns null for the camera's fixed format-error reply or for any failure; otherwise it
     * returns the reply split on <br>.
     */
    public ArrayList<String> getPlayBackMotionImage(String date, String file) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            String listStr = mConnection.getTextFromURL(mSite.getPlayBackMotionImageApi(date, file));

            if(listStr.equals("Format Error,Ex:List=20071212_221012m<br>")) {
                return null;
            }
            else {
                String[] images = listStr.split("<br>");
                for(int i=0; i < images.length; i++) {
                    list.add(images[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    public Bitmap getPlayBackImage(String fileName, long time) {
        try {
            // A time of -1 skips the delay. Any other value sleeps that many milliseconds on the
            // calling thread first, and a negative value other than -1 makes sleep throw, which
            // returns null.
            if(time != -1)
                Thread.sleep(time);
            return mConnection.openImageUrlWithConstraint(mSite.getPlayBackImageApi(fileName), IMAGE_CONSTRAINT_LOG);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAvi(String fileName){
        return mSite.getAvi(fileName);
    }

    public void getPTZState(IPCamApplication mApp) {
        try {
            Hashtable<String, String> ptz = null;
            if(mSite.isVideoServer()){
                int CH = mSite.getVideoServerCH();
                ptz = mConnection.openXmlUrl(mSite.getPtzApi(CH) );
            }
            else{
                ptz = mConnection.openXmlUrl(mSite.getPtzApi());
            }

            mState.setPtz(ptz);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Motion-JPEG size requested by playMJ; cameras use cif instead of the base class's qcif.
     */
    @Override
    public String getMjSize() {
        return "cif";
    }

}
