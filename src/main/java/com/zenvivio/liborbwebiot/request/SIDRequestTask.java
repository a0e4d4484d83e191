/*
 * Sends one HTTP or HTTPS request to the account server on a background thread and gives the URL,
 * the response text and the status to the listener on the UI thread. The caller sets the URL,
 * method, body and token headers before execute. The worker stores the status in a field that
 * onPostExecute reads later. A failed request still reaches the listener, with status -1 and the
 * exception text as the response.
 */
package com.zenvivio.liborbwebiot.request;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * One request to the account server. The listener hears the URL, the body and the HTTP status on
 * the UI thread.
 */
public class SIDRequestTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "SIDRequestTask";

    private final SIDRequestListener listener;
    private String appToken = null;
    private String nodeToken = null;
    private String account = null;
    private String method = "GET";
    private String url = null;
    private String body = null;
    /**
     * Stays -1 until a status arrives, and is set back to -1 on any failure.
     */
    private int httpCode = -1;

    public SIDRequestTask(SIDRequestListener listener) {
        this.listener = listener;
    }

    public void setAppToken(String token) {
        this.appToken = token;
    }

    public void setNodeToken(String token) {
        this.nodeToken = token;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Base64 of the token's UTF-8 bytes, without line breaks; null stays null.
     */
    public String encodeToken(String token) {
        // Only the node token goes through this; the app token and the account are sent as given.
        if (token == null)
            return null;
        return Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            // A null or malformed URL throws here and ends in the catch below.
            conn = (HttpURLConnection) new URL(url).openConnection();
            // HTTPS connections get SslUtil's socket factory and host name check; plain HTTP skips
            // this step.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(SslUtil.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(new SslUtil.HostVerifier());
            }
            // Each limit is 15 s, so a dead server fails after at most about 30 s in all.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            if (appToken != null)
                conn.setRequestProperty("X-APP-TOKEN", appToken);
            if (nodeToken != null)
                conn.setRequestProperty("X-NODE-TOKEN", encodeToken(nodeToken));
            if (account != null)
                conn.setRequestProperty("X-ACCOUNT", account);
            // Output is enabled only when there is a body to send; without a body no request body
            // is written.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // The request goes out here, and this blocks until the status line arrives.
            httpCode = conn.getResponseCode();
            // A status of 400 or more is read from the error stream. That stream may be null,
            // which leaves an empty response.
            InputStream in = httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0)
                    data.write(buf, 0, n);
                in.close();
            }
            // An empty body gives "".
            return data.toString("UTF-8");
        } catch (Exception e) {
            Log.i(TAG, "request " + url + " failed: " + e);
            // Resets the status even when the failure came after the status was read, for example
            // during the body read.
            httpCode = -1;
            return e.toString();
        } finally {
            // Runs on success and on failure alike.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the UI thread, after doInBackground has returned.
        if (listener != null)
            listener.onRequestResponse(url, response, httpCode);
    }
}
