/*
 * Builds HTTP GET URLs for a push-notification server and fetches JSON results from them. Every
 * URL starts from the host in IP and carries this phone's UUID, without hyphens, as the device
 * parameter. Narrower queries are built by appending parameters to broader ones: a date query plus
 * a node, or a push query plus a date and then a node. The two getPush overloads map a GET_* code
 * to one of these URLs, download it through UrlUtil.getString, and return the response's "data"
 * array only when its "ok" field is true, or null otherwise.
 */
package com.sysavia.tracercam;

import com.obnonor.lib.utils.UidUtil;
import com.obnonor.lib.utils.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {
    /**
     * Read once when the class loads, so setting the system property later does not change any
     * URL.
     */
    private static final String IP = System.getProperty("tracercam.push.host", "203.0.113.47");

    private static final String REGISTER_API = "push/v2/device_register.php";  // v2
    private static final String REGISTER_API_I_OS = "os";
    private static final String REGISTER_API_I_PUSH_ID = "push";

    private static final String PUSH_QUERY_API = "push/v2/push_query.php";  // v2
    private static final String DATE_QUERY_API = "push/v2/date_query.php";  // v2
    private static final String COMMON_API_DEVICE = "device";
    private static final String COMMON_API_LIMIT = "limit";
    private static final String COMMON_API_NODE = "node";
    private static final String COMMON_API_IPCAM = "ipcam";
    private static final String COMMON_API_DVR = "dvr";
    private static final String COMMON_API_DATE = "date";
    private static final String COMMON_API_STATUS = "ok";
    private static final String COMMON_API_PAYLOAD = "data";
    /**
     * Sent with every push query, including the per-day ones, because those extend
     * getPushQueryApi.
     */
    private static final int PUSH_QUERY_LIMIT = 50;

    public static final String COMMON_API_DATE_RECENT = "recent";

    /**
     * Request codes for getPush: 0 to 3 belong to the one-argument overload and 4 to 6 to the date
     * overload; a code given to the other overload matches no case there.
     */
    public static final int GET_PUSH_QUERY_API = 0;
    public static final int GET_DATE_QUERY_API = 1;
    public static final int GET_DATE_IPCAM_QUERY_API = 2;
    public static final int GET_DATE_DVR_QUERY_API = 3;
    public static final int GET_DAY_PUSH_QUERY_API = 4;
    public static final int GET_DAY_IPCAM_PUSH_QUERY_API = 5;
    public static final int GET_DAY_DVR_PUSH_QUERY_API = 6;

    /**
     * Removes every hyphen from the UUID text, so the device id goes out as one unbroken token.
     */
    private static String getUuid() {
        return UidUtil.getDeviceUuid().toString().replace("-","");
    }

    public static String getRegisterApi(String registrationId)
    {
        String uuid = UidUtil.getDeviceUuid().toString().replace("-","");
        String url = "http://"+IP+"/"+REGISTER_API+ "?" + REGISTER_API_I_OS + "=android";
        url += "&"+COMMON_API_DEVICE+ "=" + getUuid();
        url += "&"+REGISTER_API_I_PUSH_ID + "=" + registrationId;

        return url;
    }

    public static String getPushQueryApi()
    {
        String url = "http://"+IP+"/"+PUSH_QUERY_API;
        url += "?"+COMMON_API_DEVICE+"="+getUuid();
        url += "&"+COMMON_API_LIMIT+"="+PUSH_QUERY_LIMIT;

        return url;
    }

    public static String getDateQueryApi()
    {
        String url = "http://"+IP+"/"+DATE_QUERY_API;
        url += "?"+COMMON_API_DEVICE+"="+ getUuid();

        return url;
    }

    public static String getDateIpcamQueryApi()
    {
        // Extends the plain date query, giving .../date_query.php?device=<uuid>&node=ipcam.
        String url = getDateQueryApi();
        url += "&"+COMMON_API_NODE+"="+COMMON_API_IPCAM;

        return url;
    }

    public static String getDateDvrQueryApi()
    {
        // Same as the IP camera variant but with node=dvr.
        String url = getDateQueryApi();
        url += "&"+COMMON_API_NODE+"="+COMMON_API_DVR;

        return url;
    }

    public static String getDayPushQueryApi(String date)
    {
        String url = getPushQueryApi();
        // The date string is appended as given, e.g. ...&limit=50&date=<date>.
        url += "&"+COMMON_API_DATE+"="+date;

        return url;
    }

    public static String getDayIpcamPushQueryApi(String date)
    {
        // The node filter comes after the date: ...&limit=50&date=<date>&node=ipcam.
        String url = getDayPushQueryApi(date);
        url += "&"+COMMON_API_NODE+"="+COMMON_API_IPCAM;

        return url;
    }

    public static String getDayDvrPushQueryApi(String date)
    {
        String url = getDayPushQueryApi(date);
        url += "&"+COMMON_API_NODE+"="+COMMON_API_DVR;

        return url;
    }

    /**
     * Handles codes 0 to 3; any other code leaves sUrl null.
     */
    public static JSONArray getPush(int qApi)
    {
        String sUrl = null;
        switch (qApi)
        {
            case PushServer.GET_DATE_QUERY_API:
                sUrl = getDateQueryApi();
                break;

            case PushServer.GET_DATE_IPCAM_QUERY_API:
                sUrl = getDateIpcamQueryApi();
                break;

            case PushServer.GET_DATE_DVR_QUERY_API:
                sUrl = getDateDvrQueryApi();
                break;

            case PushServer.GET_PUSH_QUERY_API:
                sUrl = getPushQueryApi();
                break;
        }

        String s = UrlUtil.getString(sUrl);
        JSONArray data = null;

        // If getString returns null, data stays null, so the caller gets the same null as when the
        // server answers "ok": false.
        if(s != null) {
            try {
                JSONObject json = new JSONObject(s);


                // org.json's getBoolean throws when "ok" is missing or not a boolean, and
                // getJSONArray throws when "data" is not an array; both land in the catch below.
                if(json.getBoolean(COMMON_API_STATUS)) {
                    data = json.getJSONArray(COMMON_API_PAYLOAD);
                }
            }
            catch (JSONException e) {
                // The error is only printed; the method still returns null.
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Handles codes 4 to 6; date is passed straight into the URL.
     */
    public static JSONArray getPush(int qApi, String date)
    {
        String sUrl = null;
        switch (qApi)
        {
            case PushServer.GET_DAY_PUSH_QUERY_API:
                sUrl = getDayPushQueryApi(date);
                break;


            case PushServer.GET_DAY_IPCAM_PUSH_QUERY_API:
                sUrl = getDayIpcamPushQueryApi(date);
                break;


            case PushServer.GET_DAY_DVR_PUSH_QUERY_API:
                sUrl = getDayDvrPushQueryApi(date);
                break;
        }

        String s = UrlUtil.getString(sUrl);
        JSONArray data = null;

        if(s != null) {
            try {
                JSONObject json = new JSONObject(s);

                if(json.getBoolean(COMMON_API_STATUS)) {
                    data = json.getJSONArray(COMMON_API_PAYLOAD);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

}
