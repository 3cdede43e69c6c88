/*
 * Sends authenticated JSON POST requests for withdrawals, admin withdrawal and coin management,
 * tournament and battle settlement, leaving matches and support chat. Each public method builds a
 * JSONObject payload, reports a build failure through its callback at once, and otherwise passes
 * the payload to post. post obtains the current user's Firebase ID token and hands off to send,
 * which runs the call on one shared OkHttp client. Every outcome after the token request is posted
 * to the main thread through MAIN, whereas payload and configuration failures are reported on the
 * caller's own thread. Each call ends in a single onSuccess or onError.
 */
package com.talnebex.tournament;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the server's withdrawal, settlement and admin endpoints. Every
 * request carries the signed-in user's Firebase ID token.
 */
public final class WithdrawalApiClient {

    /**
     * onSuccess receives the parsed response body, which is an empty object when the body was
     * empty; onError receives a message meant to be shown to the user.
     */
    public interface SimpleCallback {
        void onSuccess(JSONObject body);
        void onError(String message);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * All calls share one client and so its connection pool. The 90-second read and 120-second
     * overall limits let slow responses complete, and a timeout surfaces in send as the "waking
     * up" message.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    /**
     * Main-looper handler that moves results off Firebase and OkHttp callback threads before they
     * reach callers.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private WithdrawalApiClient() {}

    public static void requestWithdrawal(int amount, String upiId, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("amount", amount);
            p.put("upiId", upiId);
        } catch (Exception e) {
            cb.onError("Could not build request");
            return;
        }
        // Any failure reading the Android ID is swallowed, so the request still goes out, just
        // without deviceId.
        try {
            // Attach the device's Android ID when it is available.
            android.content.Context appCtx = FirebaseApp.getInstance().getApplicationContext();
            String androidId = android.provider.Settings.Secure.getString(appCtx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (androidId != null) p.put("deviceId", androidId);
        } catch (Exception ignored) {}
        post("/requestWithdrawal", p, cb);
    }

    /**
     * action is sent unchanged; deleteWithdrawalAnyStatus passes "REJECTED".
     */
    public static void approveWithdrawal(String withdrawalId, String action, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("withdrawalId", withdrawalId);
            p.put("action", action);
        } catch (Exception e) {
            cb.onError("Could not build request");
            return;
        }
        post("/admin/approveWithdrawal", p, cb);
    }

    /** Deletes a withdrawal record. */
    public static void deleteWithdrawal(String withdrawalId, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("withdrawalId", withdrawalId);
        } catch (Exception e) {
            cb.onError("Could not build request");
            return;
        }
        post("/admin/deleteWithdrawal", p, cb);
    }

    /** Deletes a withdrawal whatever its status. */
    public static void deleteWithdrawalAnyStatus(String withdrawalId, SimpleCallback cb) {
        // If the server asks for the request to be resolved first, reject it and
        // then delete it. If it turns out to be resolved already, just delete it.
        deleteWithdrawal(withdrawalId, new SimpleCallback() {
            @Override public void onSuccess(JSONObject body) { cb.onSuccess(body); }
            @Override public void onError(String message) {
                // Lowercasing with Locale.ENGLISH makes the match case-insensitive whatever the
                // device locale. A null message becomes empty, fails the check and is passed on
                // unchanged.
                String lower = message == null ? "" : message.toLowerCase(Locale.ENGLISH);
                if (!lower.contains("resolve this request")) {
                    cb.onError(message);
                    return;
                }
                approveWithdrawal(withdrawalId, "REJECTED", new SimpleCallback() {
                    // After a successful rejection the delete is tried once more, using the
                    // caller's callback, so a second failure goes straight to the caller.
                    @Override public void onSuccess(JSONObject approved) { deleteWithdrawal(withdrawalId, cb); }
                    @Override public void onError(String approveMessage) {
                        String lowerApprove = approveMessage == null ? "" : approveMessage.toLowerCase(Locale.ENGLISH);
                        // If the request was resolved between the two calls, the rejection fails
                        // with this text and the delete still proceeds.
                        if (lowerApprove.contains("already resolved")) {
                            deleteWithdrawal(withdrawalId, cb);
                        } else {
                            cb.onError(approveMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends an empty JSON object; the endpoint path alone selects the operation.
     */
    public static void deleteAllWithdrawals(SimpleCallback cb) {
        post("/admin/deleteAllWithdrawals", new JSONObject(), cb);
    }

    /**
     * All four fields are sent as given, with no client-side checks on action, amount or reason.
     */
    public static void adjustCoins(String uid, String action, int amount, String reason, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("uid", uid);
            p.put("action", action);
            p.put("amount", amount);
            p.put("reason", reason);
        } catch (Exception e) {
            cb.onError("Could not build request");
            return;
        }
        post("/admin/adjustCoins", p, cb);
    }

    public static void creditMatchCoins(String tournamentId, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("tournamentId", tournamentId);
        } catch (Exception e) {
            cb.onError("Could not build request");
            return;
        }
        post("/admin/creditMatchCoins", p, cb);
    }

    /** Sends the result of a tournament for settlement. */
    public static void settleTournament(String tournamentId, String resultSystem,
                                        List<String> winnerUids, String winnerUid,
                                        String joinedUid, String payoutOption,
                                        String lossMessage, String refundMessage,
                                        SimpleCallback cb) {
        // Delegates with teamRanks null, so the payload has no teamRanks key.
        settleTournament(tournamentId, resultSystem, winnerUids, winnerUid, joinedUid,
                payoutOption, lossMessage, refundMessage, null, cb);
    }

    public static void settleTournament(String tournamentId, String resultSystem,
                                        List<String> winnerUids, String winnerUid,
                                        String joinedUid, String payoutOption,
                                        String lossMessage, String refundMessage,
                                        Map<String, Integer> teamRanks, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            // teamRanks is included only when a map is given. Entries are copied as they are, and
            // a null rank removes that key from the ranks object.
            if (teamRanks != null) {
                JSONObject ranks = new JSONObject();
                for (Map.Entry<String, Integer> entry : teamRanks.entrySet()) {
                    ranks.put(entry.getKey(), entry.getValue());
                }
                p.put("teamRanks", ranks);
            }
            p.put("tournamentId", tournamentId);
            if (resultSystem != null) p.put("resultSystem", resultSystem);
            // winnerUids is always sent, as an empty array when the list is null, while the
            // optional strings below are left out when null.
            JSONArray arr = new JSONArray();
            if (winnerUids != null) for (String uid : winnerUids) arr.put(uid);
            p.put("winnerUids", arr);
            if (winnerUid != null) p.put("winnerUid", winnerUid);
            if (joinedUid != null) p.put("joinedUid", joinedUid);
            if (payoutOption != null) p.put("payoutOption", payoutOption);
            // Both messages are always present; null is sent as an empty string.
            p.put("lossMessage", lossMessage == null ? "" : lossMessage);
            p.put("refundMessage", refundMessage == null ? "" : refundMessage);
        } catch (Exception e) {
            cb.onError("Could not build settlement request");
            return;
        }
        post("/admin/settleTournament", p, cb);
    }

    /** Settles a 1v1 battle with the given coin amount per player. */
    public static void settleBattleManual(String tournamentId, java.util.Map<String, Integer> playerCoins,
                                          String lossMessage, SimpleCallback cb) {
        // Defaults refund to false.
        settleBattleManual(tournamentId, playerCoins, lossMessage, false, cb);
    }

    public static void settleBattleManual(String tournamentId, java.util.Map<String, Integer> playerCoins,
                                          String lossMessage, boolean refund, SimpleCallback cb) {
        // Defaults playerMessages to null, so no playerMessages key is sent.
        settleBattleManual(tournamentId, playerCoins, lossMessage, refund, null, cb);
    }

    /**
     * Battle settle variant that carries a per-player message. playerMessages maps
     * uid -> message; blank messages are skipped.
     */
    public static void settleBattleManual(String tournamentId, java.util.Map<String, Integer> playerCoins,
                                          String lossMessage, boolean refund,
                                          java.util.Map<String, String> playerMessages, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            if (playerMessages != null) {
                JSONObject msgs = new JSONObject();
                for (java.util.Map.Entry<String, String> e : playerMessages.entrySet()) {
                    // Null and whitespace-only messages are dropped and the rest are trimmed, so
                    // {"u1": "  gg  ", "u2": " "} becomes {"u1": "gg"}. The key is still sent when
                    // every entry was dropped.
                    if (e.getValue() != null && !e.getValue().trim().isEmpty()) {
                        msgs.put(e.getKey(), e.getValue().trim());
                    }
                }
                p.put("playerMessages", msgs);
            }
            p.put("battleRefund", refund);
            JSONObject coins = new JSONObject();
            // A null playerCoins throws inside this try and is reported as the build error.
            for (java.util.Map.Entry<String, Integer> e : playerCoins.entrySet()) {
                coins.put(e.getKey(), e.getValue());
            }
            p.put("tournamentId", tournamentId);
            // Every battle settlement uses this fixed result system and an empty refund message,
            // and goes to the same endpoint as settleTournament.
            p.put("resultSystem", "BATTLE_1V1");
            p.put("battleCoins", coins);
            p.put("lossMessage", lossMessage == null ? "" : lossMessage);
            p.put("refundMessage", "");
        } catch (Exception e) {
            cb.onError("Could not build settlement request");
            return;
        }
        post("/admin/settleTournament", p, cb);
    }

    /** Leaves a match. */
    public static void leaveMatch(String tournamentId, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("tournamentId", tournamentId);
        } catch (Exception e) {
            cb.onError("Could not build request");
            return;
        }
        post("/leaveMatch", p, cb);
    }

    /** Sends the support conversation to the server. */
    public static void supportChat(JSONArray messages, SimpleCallback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("messages", messages);
        } catch (Exception e) {
            cb.onError("Could not build request");
            return;
        }
        post("/support/chat", p, cb);
    }

    // --- transport ---

    static void post(String path, JSONObject payload, SimpleCallback cb) {
        // A blank base, or one containing YOUR-SERVICE, is rejected before any sign-in check.
        String base = System.getProperty("backend.base.url", "https://api.arena-server.example").trim();
        if (base.isEmpty() || base.contains("YOUR-SERVICE")) {
            cb.onError("Backend is not configured. Add backend.base.url before building.");
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Reported on the caller's thread, unlike the failures that follow, which arrive through
        // MAIN.
        if (user == null) {
            cb.onError("Please sign in first.");
            return;
        }

        // false reuses the cached token while it is still valid and fetches a fresh one only after
        // it expires.
        user.getIdToken(false)
                .addOnSuccessListener(tokenResult -> {
                    String token = tokenResult == null ? null : tokenResult.getToken();
                    // A missing or blank token gets the same message as a failed token fetch.
                    if (token == null || token.trim().isEmpty()) {
                        MAIN.post(() -> cb.onError("Could not verify your Firebase session."));
                        return;
                    }
                    send(base, path, token, payload, cb);
                })
                .addOnFailureListener(error -> MAIN.post(
                        () -> cb.onError("Could not verify your Firebase session.")));
    }

    private static void send(String base, String path, String token, JSONObject payload, SimpleCallback cb) {
        // Drops one trailing slash so that a base ending in "/" joined to a path starting with "/"
        // produces a single slash.
        String normalizedBase = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        Request request = new Request.Builder()
                .url(normalizedBase + path)
                .post(RequestBody.create(payload.toString(), JSON))
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // enqueue runs the call on OkHttp's worker threads; both outcomes below post back to MAIN.
        HTTP.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // Only a timeout (a socket timeout or the overall call timeout) gets the
                // try-again-soon message; every other IOException gets the connectivity message.
                String message = e instanceof java.io.InterruptedIOException
                        ? "Server is waking up. Please try again in a few seconds."
                        : "Could not connect to the server. Please check your internet and try again.";
                MAIN.post(() -> cb.onError(message));
            }

            @Override public void onResponse(Call call, Response response) {
                // try-with-resources closes the response, and so releases its connection, on every
                // path, including the catch.
                try (Response r = response) {
                    String text = r.body() == null ? "" : r.body().string();
                    // An empty body becomes an empty object, so a bodiless success still reaches
                    // onSuccess. A non-JSON body throws and lands in the catch even when the
                    // status is an error.
                    JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    if (!r.isSuccessful()) {
                        // The server's error field is preferred; without it the message carries
                        // the status, for example "Request failed (502)".
                        String err = json.optString("error", "Request failed (" + r.code() + ")");
                        MAIN.post(() -> cb.onError(err));
                    } else {
                        MAIN.post(() -> cb.onSuccess(json));
                    }
                } catch (Exception e) {
                    MAIN.post(() -> cb.onError("Invalid response from server."));
                }
            }
        });
    }
}
