/*
 * Sends one JSON body as an HTTP POST to the server named by the smartpos.server system property,
 * which is read on every call, and parses the reply as JSON. Extra headers come from the caller. A
 * session header in the reply is stored in the shared SecureEngine, where later calls can read it.
 * Any I/O or JSON failure is logged and turned into an empty JSONObject, so callers check for
 * missing keys instead of catching exceptions.
 */
package cn.calmero.sdk.net;

import android.content.Context;
import android.util.Log;

import cn.calmero.sdk.net.secure.SecureEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向平台（APMP）发送 POST 请求，地址取自系统属性 smartpos.server
 */
public class NetEngine {
    private static final String TAG = "NetEngine";
    private static final String SERVER_PROPERTY = "smartpos.server";
    private static final String DEFAULT_SERVER = "http://localhost:8583/";

    /**
     * @return 应答 JSON；连接失败或应答不是 JSON 时为空的 JSONObject
     */
    public static JSONObject post(Context context, String body, Map<String, String> headerMap) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Headers with a null value are left out, so callers can pass optional headers in
            // every call.
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // getInputStream throws IOException for 4xx and 5xx statuses, so an error reply also
            // ends in the empty JSONObject.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // The session is read only after the whole body has been received, and it replaces the
            // stored one only when the header is present.
            String session = connection.getHeaderField("session");
            if (session != null) {
                SecureEngine.engineInstance().getSecureInfo().setSession(session);
            }
            return new JSONObject(answer.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "post failed: " + e);
            return new JSONObject();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
