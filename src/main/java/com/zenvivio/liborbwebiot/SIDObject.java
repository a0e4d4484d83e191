/*
 * Sends HTTPS requests to a session server to obtain, register and look up device session IDs.
 * getSessionID and onRegister POST a JSON body that describes this device, using the host token as
 * the app token. The body holds a hashed device ID, a persisted UUID, the package name, a pseudo
 * MAC taken from that UUID, the encoded user token and the account. quryNodeSID sends a GET with
 * the client token, user token and account set on the request. App tokens come from manifest
 * meta-data; node_token and account come from setUserInfo or the deprecated constructor. Requests
 * run on a shared executor and report to the caller's listener.
 */
package com.zenvivio.liborbwebiot;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvivio.liborbwebiot.request.RequestExecutor;
import com.zenvivio.liborbwebiot.request.SIDRequestListener;
import com.zenvivio.liborbwebiot.request.SIDRequestTask;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIDObject {

    private String serverIp = "203.0.113.1";

    public String RDZ_POINT = "/api/v1/sessions/node";
    public String REG_CMD = "/register"; //注册设备
    public String GET_NODE_ID = "/getNodeSID"; //获取设备唯一ID
    public String GET_CMD = "/quryNodeSID/"; //获取设备SID

    /**
     * user info
    */
    public String hostToken = "unknow"; //host device token
    /**
     * Both tokens keep "unknow" only when reading meta-data fails; a missing key sets the token to
     * null.
     */
    public String clientToken = "unknow";//client device token
    private Context context = null;
    public String node_token = null;
    public String account = null;

    /**
     * Does not read the manifest, so both app tokens stay "unknow".
     */
    @Deprecated
    public SIDObject(Context context, String user_token, String user){
        this.context = context;
        node_token = user_token;
        account = user;
    }

    /**
     * Loads the app tokens; node_token and account stay null until setUserInfo is called.
     */
    public SIDObject(Context context){
        this.context = context;
        this.loadTokensFromMetaData();
    }

    private void loadTokensFromMetaData() {
        try {
            // Any failure, including a null metaData bundle, is only logged.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String ckt1 = bundle.getString("com.orbwebsys.m2m.ckt1");
            String ckt2 = bundle.getString("com.orbwebsys.m2m.ckt2");
            this.hostToken = ckt1;
            this.clientToken = ckt2;
        }catch (Exception ex){
            Log.i("Nexlink connect", "read ctk error " + ex.getMessage());
        }
    }

    private void sendGetRequest(String url, SIDRequestListener listener) {
        SIDRequestTask requestTask = new SIDRequestTask(listener);
        // GET requests use the client token, while POST requests use the host token.
        requestTask.setAppToken(this.clientToken);
        requestTask.setNodeToken(this.node_token);
        requestTask.setAccount(this.account);
        requestTask.setMethod("GET");
        requestTask.setUrl(url);
        // Runs asynchronously on the shared RequestExecutor; the result reaches the listener.
        requestTask.executeOnExecutor(RequestExecutor.getExecutor());
    }

    /**
     * Lowercase hex of the MD5 digest, two characters per byte, giving 32 characters; uses the
     * default charset and returns an empty string if MD5 is unavailable.
     */
    private String md5(String string) {
        byte[] hash;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(string.getBytes());
            hash = m.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        StringBuffer hex = new StringBuffer();
        for (byte aHash : hash)
            hex.append(String.format("%02x", aHash));

        return hex.toString();
    }

    /**
     * Created once and stored in the default shared preferences under "<package>.UUID", so later
     * calls reuse it. A null from generateUUID is not stored and is retried on the next call.
     */
    private String getOrCreateUUID(){
        SharedPreferences fvp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = this.getPackageName() + ".UUID";
        String uuid = fvp.getString(key, null);
        if(uuid == null){
            uuid = generateUUID();
            fvp.edit().putString(key, uuid).apply();
        }
        return uuid;
    }

    private void sendPostRequest(String url, SIDRequestListener listener) {
        SIDRequestTask requestTask = new SIDRequestTask(listener);

        JSONObject id2json = new JSONObject();
        try{
            // getDeviceID also calls getOrCreateUUID, so the UUID is read three times here; once
            // it is stored, all three agree.
            id2json.put("nodeid", this.getDeviceID());

            id2json.put("nodeuuid", getOrCreateUUID());
            id2json.put("packagename", this.getPackageName());
            // pseudo mac address built from the first two UUID groups
            String mac = "";
            // e.g. "123e4567-e89b-12d3-..." gives "123e4567e89b". A null UUID leaves mac empty.
            String macUuid = getOrCreateUUID();
            String[] macArray = macUuid != null ? macUuid.split("-") : new String[0];
            if(macArray.length > 1){
                mac = macArray[0] + macArray[1];
            }
            JSONArray js = new JSONArray();
            js.put(mac);

            id2json.put("node_macaddr", js);

            id2json.put("node_token", requestTask.encodeToken(this.node_token));
            id2json.put("accountid", this.account);
            Log.i("NexlinkApi", "Nexlink api send...");
            // Only whether the token is set is logged, never its value.
            Log.i("NexlinkApi", "user toekn : " + (this.node_token != null ? "***" : null));
            Log.i("NexlinkApi", "user id : " + this.account);
            } catch (Exception e) {
            e.printStackTrace();
        }

        requestTask.setAppToken(this.hostToken);
        requestTask.setMethod("POST");
        requestTask.setUrl(url);
        requestTask.setBody(id2json.toString());
        requestTask.executeOnExecutor(RequestExecutor.getExecutor());
    }

    private String getPackageName(){
        return this.context.getApplicationContext().getPackageName();
    }

    private String generateUUID(){
        // Builds a name-based UUID from ANDROID_ID, so the same ID gives the same UUID. For one
        // specific ANDROID_ID value the telephony device ID is used instead. That needs
        // READ_PHONE_STATE, and without it null is returned; a null device ID gives a random UUID.
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID aid_uuid = null;
        try{
            if("9774d56d682e549c".equals(ANDROID_ID)){
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                String tmp_id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if(tmp_id == null)
                    aid_uuid = UUID.randomUUID();
                else
                    aid_uuid = UUID.nameUUIDFromBytes(tmp_id.getBytes("utf8"));

            }else
                aid_uuid = UUID.nameUUIDFromBytes(ANDROID_ID.getBytes("utf8"));
            return aid_uuid.toString();
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
        }
        // Reached only when UTF-8 encoding fails, giving an empty UUID.
        return "";
    }

    public String getDeviceID(){
        String uuid = getOrCreateUUID();
        // The UUID is concatenated directly with the package name and hashed, giving 32 hex
        // characters that stay the same while the stored UUID is kept.
        return md5(uuid + getPackageName());
    }

    /**
     * 获取唯一ID
     * @param listener
     */
    public void getSessionID(SIDRequestListener listener){
        String url = "https://" + this.serverIp + this.RDZ_POINT + this.GET_NODE_ID;
        Log.i("NexlinkApi", "Call get node id");
        this.sendPostRequest(url, listener);
    }

    /**
     * 注册服务器端
     * @param listener
     */
    public void onRegister(SIDRequestListener listener){
        // Sends the same device body as getSessionID; only the path differs.
        String url = "https://" + this.serverIp + this.RDZ_POINT + this.REG_CMD;
        Log.i("NexlinkApi", "Call register");
        this.sendPostRequest(url, listener);
    }

    /**
     * quryNodeSID
     * @param sid,id
     * @param listener
     */
    public void quryNodeSID(String sid, SIDRequestListener listener){
        // The sid is appended as the final path segment.
        String url = "https://" + this.serverIp + this.RDZ_POINT + this.GET_CMD + sid;
        Log.i("NexlinkApi", "Call qury node id");
        this.sendGetRequest(url, listener);
    }

    /**
     * Set user info
     * @param user_token
     * @param useraccount
     */
    public void setUserInfo(String user_token, String useraccount){
        this.node_token = user_token;
        this.account = useraccount;
    }
}
