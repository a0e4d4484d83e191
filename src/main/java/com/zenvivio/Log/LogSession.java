/*
 * Sends one JSON log payload as an HTTPS POST on an AsyncTask and reports the status code and
 * response text to a callback. doInBackground takes the first parameter as the body. sendRequest
 * opens the connection with SslUtil's socket factory and host verifier, writes the body
 * Base64-encoded, and has readResponse collect the reply. statusCode is set in readResponse on the
 * background thread, and onPostExecute reads it afterwards on the main thread to pass it with the
 * text to the listener.
 */
package com.zenvivio.Log;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.zenvivio.liborbwebiot.request.SslUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Logger session
 */
public class LogSession extends AsyncTask<String, Integer, Object> {
    /**
     * Stays null when the task runs without parameters. No body is then written and the POST goes
     * out empty.
     */
    private String requestBody = null;
    /**
     * Stays 0 if getResponseCode throws.
     */
    private int statusCode = 0;

    private LogSessionResponse responseCallback = null;

    public interface LogSessionResponse {
        void onResponse(int statusCode, Object response);
    }

    public LogSession(LogSessionResponse cb) {
        responseCallback = cb;
    }

    /**
     * Connect and read timeouts are 15 s each. The headers announce an octet-stream body whose
     * content type is json-b64, which matches encodeBase64.
     */
    private Object sendRequest() {
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://log.service.example/connect/app");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(SslUtil.getSocketFactory());
            conn.setHostnameVerifier(new SslUtil.HostVerifier());
        } catch (MalformedURLException me) {
            Log.e("LogSession URL ", me.toString());
        } catch (IOException ie) {
            Log.e("LogSession URL ", ie.toString());
        }

        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("X-VERSION", "v1");
        conn.setRequestProperty("X-CONTENT-TYPE", "json-b64");
        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException ue) {
            Log.e("LogSession Method", ue.toString());
        }
        conn.setUseCaches (false);
        conn.setDoInput(true);
        // setDoOutput must come before getOutputStream in writeBody. Without a body, only the
        // response is read.
        if (requestBody != null) {
            conn.setDoOutput(true);
            writeBody(conn, encodeBase64(requestBody));
        }

        Object response = readResponse(conn);
        conn.disconnect();
        return response;
    }

    /**
     * URL_SAFE uses - and _ in place of + and /, and NO_WRAP drops line breaks. For example, "{}"
     * encodes to "e30=" with its padding kept. If encoding fails, the raw text is sent.
     */
    private String encodeBase64(String src) {
        try {
            byte[] data = src.getBytes();
            return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            e.printStackTrace();
            return src;
        }
    }

    /**
     * Reads the status first, then the body stream. On HTTP error codes getInputStream throws, so
     * the error stream is read instead. Lines are joined without separators, so the line breaks of
     * a multi-line reply are lost.
     */
    protected Object readResponse(HttpsURLConnection conn) {
        try {
            statusCode = conn.getResponseCode();
        }catch(IOException ie) {
            Log.e("LogSession get code", ie.toString());
        }

        StringBuilder builder = new StringBuilder();
        InputStream is = null;
        try {
            is = conn.getInputStream();
        }catch(IOException e) {
            is = conn.getErrorStream();
        }

        if (is != null) {
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader bufReader = new BufferedReader(reader);
            while(true) {
                String line = null;
                try {
                    line = bufReader.readLine();
                } catch (IOException e) {
                    break;
                }
                if (line == null)
                    break;
                builder.append(line);
            }
            try {
                is.close();
            } catch (IOException e) {
            }
            try {
                bufReader.close();
            } catch (IOException e) {
            }
        }
        return builder.toString();
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Only params[0] is used; any further parameters are ignored.
     */
    @Override
    protected Object doInBackground(String... params) {
        if (params.length > 0) {
            requestBody = params[0];
        }
        return sendRequest();
    }

    /**
     * Content-Length is set from the byte length in the default charset, the same encoding the
     * write uses, and it must be set before getOutputStream connects. Returns false on any write
     * error, but sendRequest does not check this and still reads the response.
     */
    protected boolean writeBody(HttpsURLConnection conn, String body) {
        conn.setRequestProperty("Content-Length", String.valueOf(body.getBytes().length));
        try {
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();
            return true;
        }catch(SSLHandshakeException e){
            Log.e("LogSession Out", e.toString());
        }catch(Exception e){
            Log.e("LogSession Out", e.toString());
        }

        return false;
    }

    /**
     * Runs on the main thread after doInBackground finishes.
     */
    @Override
    protected void onPostExecute(Object o) {
        if (responseCallback != null) {
            responseCallback.onResponse(statusCode, o);
        }
    }
}
