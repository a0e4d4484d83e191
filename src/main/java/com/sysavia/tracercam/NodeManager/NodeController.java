/*
 * Base controller for a networked node, holding the node's site description, its state and one
 * connection, and turning HTTP replies into state and site updates. connect() marks the state
 * loading, reads node info and, if the node is then online, loads multimedia settings. The other
 * methods each send their own requests; those that return a string give an error text or null, and
 * failures pass through setNodeModeByErrorMessage. ErrorFromCameraType is set when node info fails
 * and cleared by several later failures. IPCamController overrides connect and getMjSize.
 */
package com.sysavia.tracercam.NodeManager;

import com.sysavia.tracercam.ConnectionManager.NodeConnection;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeController {
    private static final String TAG = "NodeController";
    /**
     * Prefix used as the motion-JPEG part boundary in IPCamController.playMJ.
     */
    protected String MJ_BOUNDARY_PREFIX = "--";
    protected NodeSite mSite;
    protected NodeState mState = new NodeState();
    /**
     * Set when the node-info request fails. Cleared on a MAC bad-auth, any multimedia failure, a
     * push not-found or an NVR not-found.
     */
    public boolean ErrorFromCameraType = false;
    /**
     * Every request in this class uses this connection; renewConnection replaces it.
     */
    protected NodeConnection mConnection = new NodeConnection();

    public NodeController(NodeSite site) {
        mSite = site;
    }

    public NodeSite getSite() {
        return mSite;
    }

    public void setSite(NodeSite site) {
        mSite = site;
    }

    public NodeState getState() {
        return mState;
    }

    public String connect() {
        String errorMessage = null;

        mState.setLoading();
        /* try to get camera type and status */

        errorMessage = connectCameraType();

        // Multimedia is loaded only once node info has marked the node online, and its message
        // then replaces the node-info one.
        if(mState.isOnline()){
            errorMessage = connectMultimidia();
        }
        return errorMessage;
    }

    public String connectCameraType(){
        String errorMessage = null;
        try{
            Hashtable<String, String> nodeInfo = mConnection.openXmlUrl( mSite.getNodeInfoApi() );
            // The node is marked online as soon as node info arrives, before its fields are
            // parsed. If a setter below throws, the state stays online unless the message matches
            // a connection error.
            mState.setOnline();

            mState.setIPCamOrDvr(nodeInfo);
            mState.setVideoNum(nodeInfo);
            mState.setAudio( nodeInfo );
            mState.setAlarm(nodeInfo);
            mState.setSDCard(nodeInfo);
            mState.setMinRes(nodeInfo);
            if(mState.isVideoServer ) {
                mSite.setVideoServer(1);
            }
            else
                mSite.setVideoServer(0);

        }catch(Exception e) {
            String errMsg = e.getMessage();
            setNodeModeByErrorMessage(mState, errMsg);
            ErrorFromCameraType = true;
            errorMessage =  e.getMessage();
        }
        return errorMessage;
    }

    /**
     * IP cameras and video servers answer key=value lines separated by <br>, parsed as in
     * IPCamController.connect, and a missing key stores an empty string. Other nodes' replies go
     * to JSON. Returns "MacAuthBad" on an auth failure; any other request failure leaves the
     * site's MAC unchanged and returns null.
     */
    public String connectMac(){
        String errorMessage = null;
        String macApi = null;
        macApi =  mSite.getMacApi();
        String macText = null;
        try{
            macText = mConnection.getTextFromURL(macApi);
        }
        catch(Exception e){
            String errMsg = e.getMessage();

            if(errMsg==NodeConnection.ExceptionConnectionBadAuth){
                ErrorFromCameraType = false;
                return "MacAuthBad";
            }
        }

        if(macText!=null){
            String mac = "";
            if(mState.isIPCam || mState.isVideoServer ) {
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
            }
            else {
                try {
                    // Non-camera nodes answer in JSON with a "mac" key; on a parse error no MAC is
                    // stored.
                    JSONObject object = new JSONObject(macText);
                    mac = object.getString("mac");
                } catch (JSONException e) {
                    e.printStackTrace();
                    mac = null;
                }

            }
            if(mac!=null){
                mSite.setMac(mac);
            }
        }
        return errorMessage;
    }
    /**
     * Stores the table in state and site unless its "not Support" entry is present and empty; for
     * example, a table without that key is stored.
     */
    public String connectMultimidia() {
        String errorMessage = null;
        try {
            Hashtable<String, String> multimedia = mConnection.openXmlUrl( mSite.getMultimediaApi() );
            String result = multimedia.get("not Support");
            if(result == null || !result.equals("")) {
                mState.setMultimedia(multimedia);
                mSite.setVideoSize(multimedia);
            }
        } catch (Exception e) {
            ErrorFromCameraType = false;
            String errMsg = e.getMessage();
            errorMessage =  e.getMessage();
            setNodeModeByErrorMessage(mState, errMsg);
            e.printStackTrace();
        }

        return errorMessage;
    }

    /**
     * Acts only for sites that can push: it sends the push-set and device-set requests, then reads
     * the first reply. A "404" reply is ignored. JSON with registered false and message "device
     * full" turns push off and returns that message, and other messages return null.
     */
    public String connectPushVideo(){
        String errorMessage = null;
        try {
            if(mSite.canPush()){
                String pushSetApi = mSite.getPushSetApi(mSite.isPushVideoOn());
                String registerResult = mConnection.getTextFromURL(pushSetApi);

                String pushDeviceSetApi = mSite.getAWSPushDeviceSetApi(mSite.isPushVideoOn(), mSite.getMac());
                mConnection.getTextFromURL(pushDeviceSetApi);

                if(registerResult!=null){
                    try{
                        if(!registerResult.equalsIgnoreCase("404")){
                            JSONObject jsonObject = new JSONObject(registerResult);

                            boolean registered = jsonObject.getBoolean("registered");
                            if(!registered) {
                                String msg = jsonObject.getString("message");
                                if(msg.equals("device full")){
                                    mSite.setPush(0);
                                    errorMessage = msg;
                                }
                            }
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            // Any request failure turns push off and returns its message, or "PushNull" when it is
            // the not-found error.
            mSite.setPush(0);
            errorMessage =  e.getMessage();

            String errMsg = e.getMessage();
            if(errMsg==NodeConnection.ExceptionConnectionNotFound){
                ErrorFromCameraType = false;
                return "PushNull";
            }
        }
        return errorMessage;
    }

    /**
     * Returns "isDVRdevice" only when the NVR function-support request fails with the not-found
     * error; a successful reply or any other failure gives null.
     */
    public String isDVRdevice(){
        String errorMessage = null;
        String nvRfunctionSupport =  mSite.getNVRfunctionSupportApi();
        try{
            mConnection.getTextFromURL(nvRfunctionSupport);
        }
        catch(Exception e){
            e.printStackTrace();
            String errMsg = e.getMessage();

            if(errMsg==NodeConnection.ExceptionConnectionNotFound){
                ErrorFromCameraType = false;
                errorMessage = "isDVRdevice";
            }

        }

        return errorMessage;
    }

    /**
     * Returns the reply text, or an empty string when the request fails.
     */
    public String hasBase64Encode(){
        String id_pwd = mSite.getIpcamBase64();
        String returnValue = new String();

        try {
            returnValue = mConnection.getTextFromURL(id_pwd);

            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();

            return returnValue;
        }

    }

    public void setNVRaudioFirst() {
        try {
            mConnection.openUrl(mSite.setNVRaudioFirstAPI());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fail and timeout set the state offline, and bad auth sets bad account; null or any other
     * message leaves the state unchanged.
     */
    protected void setNodeModeByErrorMessage(NodeState state, String errMsg) {
        if(errMsg == null) {
            return;
        }
        else if(errMsg.equals(NodeConnection.ExceptionConnectionFail))
            state.setOffline();
        else if(errMsg.equals(NodeConnection.ExceptionConnectionBadAuth))
            state.setBadAccount();
        else if(errMsg.equals(NodeConnection.ExceptionConnectionTimeOut))
            state.setOffline();
    }

    public void renewConnection() {
        mConnection = new NodeConnection();
    }

    /**
     * Default motion-JPEG size; IPCamController overrides it with cif.
     */
    public String getMjSize() {
        return "qcif";
    }
}
