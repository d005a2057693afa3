/*
 * The app's HTTP client for the JSON API. Each call names an action; get sends it with the fields
 * in the query string and post sends them as a form body. The request runs on a background thread and the
 * callback runs on the main thread, so callers may touch views in it. The token, when there is
 * one, goes in the Authorization header so the server knows the user. A reply whose status is an
 * error or whose "success" is false reaches onError with the server's message; a failed connection
 * or an unreadable reply reaches it with a short message of its own.
 */
package com.daldania.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiClient {

    public interface Callback {
        void onSuccess(JSONObject response);
        void onError(String message);
    }

    /**
     * The server's address, a setting: the system property daldania.api.url, this machine by
     * default.
     */
    static String baseUrl() {
        return System.getProperty("daldania.api.url", "http://localhost:8080/api");
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void get(String action, Map<String, String> params, String token, Callback cb) {
        String query = encode(action, params);
        executor.execute(() -> request(baseUrl() + "?" + query, null, token, cb));
    }

    public static void post(String action, Map<String, String> params, String token, Callback cb) {
        String body = encode(action, params);
        executor.execute(() -> request(baseUrl(), body, token, cb));
    }

    private static String encode(String action, Map<String, String> params) {
        StringBuilder sb = new StringBuilder("action=").append(URLEncoder.encode(action, StandardCharsets.UTF_8));
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append('&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                  .append('=').append(URLEncoder.encode(e.getValue() != null ? e.getValue() : "", StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    private static void request(String url, String body, String token, Callback cb) {
        HttpURLConnection conn = null;
        String text;
        int status;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) { is.transferTo(buf); }
            }
            text = buf.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            String reason = "Network error: " + e.getMessage();
            mainHandler.post(() -> cb.onError(reason));
            return;
        } finally {
            if (conn != null) conn.disconnect();
        }

        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            String reason = "Invalid server response (HTTP " + status + ")";
            mainHandler.post(() -> cb.onError(reason));
            return;
        }
        if (status >= 400 || !json.optBoolean("success", true)) {
            String message = json.optString("message", "Request failed (HTTP " + status + ")");
            mainHandler.post(() -> cb.onError(message));
        } else {
            mainHandler.post(() -> cb.onSuccess(json));
        }
    }
}
