/*
 * Uploads one picked image to ImgBB's upload API and reports the public link. uploadImage reads
 * the bytes through the ContentResolver on a worker thread, posts them base64-encoded as the form
 * field "image" together with the API key to <base>/1/upload, and parses data.url from the JSON
 * answer. The base URL comes from the system property imgbb.base.url (default
 * https://api.imgbb.com) and the key from imgbb.api.key, which has no default. Every outcome is
 * posted to the main thread and ends in a single onSuccess or onFailure.
 */
package com.talnebex.tournament.data;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Uploads profile photos to ImgBB. */
public final class ImgBbUploader {

    /** ImgBB refuses files above 32 MB, so larger ones fail before the upload. */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImgBbUploader() {}

    public static void uploadImage(Context ctx, Uri uri, StorageUploader.Callback cb) {
        String key = System.getProperty("imgbb.api.key", "").trim();
        if (key.isEmpty()) {
            MAIN.post(() -> cb.onFailure("Image upload is not configured."));
            return;
        }
        String base = System.getProperty("imgbb.base.url", "https://api.imgbb.com").trim();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String url = base + "/1/upload";
        Context app = ctx.getApplicationContext();
        // Reading the file and the blocking call both stay off the main thread.
        new Thread(() -> {
            byte[] bytes = read(app, uri);
            String error = null;
            String link = null;
            if (bytes == null || bytes.length == 0) {
                error = "Could not read the selected image.";
            } else if (bytes.length > MAX_BYTES) {
                error = "Image is too large (max 32 MB).";
            } else {
                try {
                    link = upload(url, key, bytes);
                    if (link == null) error = "Invalid response from server.";
                } catch (UploadError e) {
                    error = e.getMessage();
                } catch (java.net.SocketTimeoutException e) {
                    error = "Upload timed out. Please try again.";
                } catch (IOException e) {
                    error = "Could not connect to the server. Please check your internet and try again.";
                } catch (RuntimeException e) {
                    // For example an imgbb.base.url that is not a URL.
                    error = "Image upload is not configured.";
                }
            }
            String reason = error;
            String result = link;
            MAIN.post(() -> {
                if (reason != null) cb.onFailure(reason);
                else cb.onSuccess(result);
            });
        }, "imgbb-upload").start();
    }

    /** Returns data.url of a successful answer, or null when the answer has none. */
    private static String upload(String url, String key, byte[] bytes) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder()
                        .add("key", key)
                        .add("image", Base64.encodeToString(bytes, Base64.NO_WRAP))
                        .build())
                .build();
        try (Response r = HTTP.newCall(request).execute()) {
            String text = r.body() == null ? "" : r.body().string();
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                throw new UploadError(r.isSuccessful() ? "Invalid response from server."
                        : "Upload failed (" + r.code() + ")");
            }
            JSONObject err = json.optJSONObject("error");
            String message = err == null ? "" : err.optString("message", "");
            if (!r.isSuccessful() || !json.optBoolean("success", true)) {
                throw new UploadError(message.isEmpty() ? "Upload failed (" + r.code() + ")" : message);
            }
            JSONObject data = json.optJSONObject("data");
            String link = data == null ? "" : data.optString("url", "");
            return link.isEmpty() ? null : link;
        }
    }

    /** The whole file (cut just past MAX_BYTES), or null when it cannot be opened or read. */
    private static byte[] read(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                if (out.size() > MAX_BYTES) break;
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** A failure whose message is already the text for the user. */
    private static final class UploadError extends IOException {
        UploadError(String message) { super(message); }
    }
}
