/*
 * Stand-in for the cloud-storage upload client, written for this project.
 * The storage service can't be reached here, so put() POSTs the bytes on a worker thread to the
 * stub server's upload route  <base url>system.php/upload?key=K&token=T  (raw bytes, the server
 * checks the upload token and stores the file under the key) and calls the handler on the main
 * thread with the status and the server's JSON answer.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dradetra.app.API.ServiceGenerator;
import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UploadManager {
    private static final String TAG = "UploadManager";
    private static final int TIMEOUT_MS = 30000;

    private static final ExecutorService sWorkers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "UploadManager-worker");
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UploadManager() {
    }

    public void put(final byte[] data, final String key, final String token,
                    final UpCompletionHandler handler, UploadOptions options) {
        sWorkers.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                JSONObject response = null;
                try {
                    HttpResult result = post(uploadUrl(key, token), data == null ? new byte[0] : data);
                    status = result.status;
                    if (status / 100 == 2) {
                        try {
                            response = new JSONObject(result.body);
                        } catch (JSONException e) {
                            Log.w(TAG, "upload answer is not JSON: " + result.body);
                            status = ResponseInfo.NETWORK_ERROR;
                        }
                    } else {
                        Log.w(TAG, "upload refused (" + status + "): " + result.body);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "upload failed: " + e);
                    status = ResponseInfo.NETWORK_ERROR;
                }
                final ResponseInfo info = new ResponseInfo(status);
                final JSONObject answer = response;
                if (handler != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.complete(key, info, answer);
                        }
                    });
                }
            }
        });
    }

    private static String uploadUrl(String key, String token) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(ServiceGenerator.getBaseUrl()).append("system.php/upload?");
        if (key != null) {
            url.append("key=").append(URLEncoder.encode(key, "UTF-8")).append('&');
        }
        url.append("token=").append(URLEncoder.encode(token == null ? "" : token, "UTF-8"));
        return url.toString();
    }

    private static HttpResult post(String url, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new HttpResult(status, readAll(in));
        } finally {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static final class HttpResult {
        final int status;
        final String body;

        HttpResult(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
