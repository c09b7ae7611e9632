// Stand-in for the Elravik plugin framework, the program that loads this plugin: the main-thread
// runner, and the form POST behind UserWrapper's and IAPWrapper's server requests.
package com.elravik.framework;

import android.os.Handler;
import android.os.Looper;

import com.elravik.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PluginWrapper {
    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * POSTs the table as a form to url, on the calling thread. The reply body goes to onResponse;
     * a failed connection or a status other than 200 goes to onError.
     */
    static void postForm(String url, Map<String, String> form, SdkHttpListener listener) {
        String body;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                listener.onError();
                return;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                body = bytes.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            listener.onError();
            return;
        }
        listener.onResponse(body);
    }
}
