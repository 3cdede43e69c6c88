/*
 * Creates and verifies UPI top-up orders on the backend for AddMoneyActivity. createOrder and
 * verifyOrder send an authenticated JSON POST (the signed-in user's Firebase ID token as a Bearer
 * value) to <backend.base.url>/payments/createOrder and /payments/verifyOrder; warmUp sends one
 * unauthenticated GET /health so a sleeping server starts before the user taps proceed. The base
 * URL comes from the system property backend.base.url, with the same default as
 * WithdrawalApiClient. Every callback runs on the main thread, and each call ends in exactly one.
 * The client never writes the wallet: the server credits it.
 */
package com.talnebex.tournament;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Client for the server's UPI payment order endpoints. */
public final class ZapUpiClient {

    /** onSuccess receives the page to open and the id to verify later. */
    public interface Callback {
        void onSuccess(String paymentUrl, String orderId);
        void onError(String message);
    }

    /** onResult receives the server's status: "credited" and "failed" are final, others pending. */
    public interface VerifyCallback {
        void onResult(String status);
        void onError(String message);
    }

    /** What post hands back: a parsed 2xx body or a message for the user. */
    private interface Reply {
        void onBody(JSONObject body);
        void onError(String message);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ZapUpiClient() {}

    /** Fire-and-forget request that wakes the server; every outcome is ignored. */
    public static void warmUp() {
        String base = base();
        if (base == null) return;
        try {
            HTTP.newCall(new Request.Builder().url(base + "/health").get().build())
                    .enqueue(new okhttp3.Callback() {
                        @Override public void onFailure(Call call, IOException e) {}
                        @Override public void onResponse(Call call, Response response) { response.close(); }
                    });
        } catch (RuntimeException ignored) {}
    }

    public static void createOrder(int amount, String mobile, Callback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("amount", amount);
            p.put("mobile", mobile == null ? "" : mobile);
        } catch (Exception e) {
            MAIN.post(() -> cb.onError("Could not build request"));
            return;
        }
        post("/payments/createOrder", p, new Reply() {
            @Override public void onBody(JSONObject body) {
                String url = body.optString("paymentUrl", "");
                String orderId = body.optString("orderId", "");
                if (url.isEmpty() || orderId.isEmpty()) cb.onError("Invalid response from server.");
                else cb.onSuccess(url, orderId);
            }
            @Override public void onError(String message) { cb.onError(message); }
        });
    }

    public static void verifyOrder(String orderId, VerifyCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("orderId", orderId);
        } catch (Exception e) {
            MAIN.post(() -> cb.onError("Could not build request"));
            return;
        }
        post("/payments/verifyOrder", p, new Reply() {
            @Override public void onBody(JSONObject body) { cb.onResult(body.optString("status", "")); }
            @Override public void onError(String message) { cb.onError(message); }
        });
    }

    // --- transport ---

    /** The configured base without a trailing slash, or null when it is blank, a placeholder or no URL. */
    private static String base() {
        String base = System.getProperty("backend.base.url", "https://api.arena-server.example").trim();
        if (base.isEmpty() || base.contains("YOUR-SERVICE") || okhttp3.HttpUrl.parse(base) == null) return null;
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static void post(String path, JSONObject payload, Reply reply) {
        String base = base();
        if (base == null) {
            MAIN.post(() -> reply.onError("Backend is not configured. Add backend.base.url before building."));
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            MAIN.post(() -> reply.onError("Please sign in first."));
            return;
        }
        user.getIdToken(false)
                .addOnSuccessListener(tokenResult -> {
                    String token = tokenResult == null ? null : tokenResult.getToken();
                    if (token == null || token.trim().isEmpty()) {
                        MAIN.post(() -> reply.onError("Could not verify your Firebase session."));
                        return;
                    }
                    send(base + path, token, payload, reply);
                })
                .addOnFailureListener(error -> MAIN.post(
                        () -> reply.onError("Could not verify your Firebase session.")));
    }

    private static void send(String url, String token, JSONObject payload, Reply reply) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(payload.toString(), JSON))
                .addHeader("Authorization", "Bearer " + token)
                .build();
        HTTP.newCall(request).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                String message = e instanceof java.net.SocketTimeoutException
                        ? "Server is waking up. Please try again in a few seconds."
                        : "Could not connect to the server. Please check your internet and try again.";
                MAIN.post(() -> reply.onError(message));
            }

            @Override public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String text = r.body() == null ? "" : r.body().string();
                    JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    if (!r.isSuccessful()) {
                        String err = json.optString("error", "Request failed (" + r.code() + ")");
                        MAIN.post(() -> reply.onError(err));
                    } else {
                        MAIN.post(() -> reply.onBody(json));
                    }
                } catch (Exception e) {
                    MAIN.post(() -> reply.onError("Invalid response from server."));
                }
            }
        });
    }
}
