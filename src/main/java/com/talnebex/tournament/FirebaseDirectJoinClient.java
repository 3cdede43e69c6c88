/*
 * Sends a tournament join for the signed-in user to a backend HTTP endpoint and reports the
 * outcome through JoinCallback. joinMatch runs cheap checks on the caller's thread. joinViaBackend
 * then fetches a Firebase ID token. sendJoinRequest builds the JSON body, posts it with the shared
 * OkHttp client and parses the reply. Errors found before the network call reach the callback on
 * the calling thread or the Task listener thread, while every network outcome is posted to the
 * main thread through JOIN_MAIN. Each path ends in exactly one callback method.
 */
package com.talnebex.tournament;

import android.os.Handler;
import android.os.Looper;

import com.talnebex.tournament.model.Tournament;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.io.InterruptedIOException;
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
 * Joins tournaments through the backend's /joinMatch endpoint.
 */
public final class FirebaseDirectJoinClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Upper bound on slots per request; the error text in joinMatch repeats the number 4, so both
     * must change together.
     */
    private static final int MAX_SLOTS_PER_JOIN = 4;
    /**
     * One client shared by every join, so connections and its dispatcher threads are reused; built
     * once with the timeouts from newClient.
     */
    private static final OkHttpClient JOIN_HTTP = newClient();
    /**
     * Handler on the main looper; OkHttp callbacks run on background threads, so every network
     * result is posted here before callback code runs.
     */
    private static final Handler JOIN_MAIN = new Handler(Looper.getMainLooper());

    /**
     * Treats the base URL as configured only when it is non-blank and free of the YOUR-SERVICE
     * placeholder marker; sendJoinRequest repeats the same test on the same value.
     */
    private static boolean hasBackend() {
        String url = System.getProperty("backend.base.url", "https://join-backend.example");
        return !url.trim().isEmpty() && !url.trim().contains("YOUR-SERVICE");
    }

    /**
     * onSuccess receives the slots the server assigned and the entry fee, onAlreadyRegistered maps
     * the server's already_registered status, and onError carries a message meant to be shown to
     * the user.
     */
    public interface JoinCallback {
        void onSuccess(int[] slotNumbers, int entryFeeCoins);

        void onAlreadyRegistered();

        void onError(String message);
    }

    private FirebaseDirectJoinClient() {
    }

    /**
     * Checks run in order (signed in, 1 to 4 slots, backend configured) and fail fast with onError
     * before any async work; for example, five slots stop here without a token fetch. gameUids and
     * gameNames must line up index by index with slotNumbers.
     */
    public static void joinMatch(Tournament tournament, int[] slotNumbers, String[] gameUids, String[] gameNames,
            JoinCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callback.onError("Please sign in before joining.");
            return;
        }
        if (slotNumbers == null || slotNumbers.length == 0) {
            callback.onError("Please select at least one slot.");
            return;
        }
        if (slotNumbers.length > MAX_SLOTS_PER_JOIN) {
            callback.onError("You can join with at most 4 slots at a time.");
            return;
        }
        if (!hasBackend()) {
            callback.onError("Backend is not configured. Add backend.base.url before building.");
            return;
        }
        joinViaBackend(tournament.getId(), slotNumbers, gameUids, gameNames, callback);
    }

    private static void joinViaBackend(String tournamentId, int[] slotNumbers, String[] gameUids, String[] gameNames,
            JoinCallback callback) {
        // The user is read again because this method does not receive the one checked in
        // joinMatch.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callback.onError("Please sign in before joining.");
            return;
        }
        // getIdToken(false) reuses a cached token while it is still valid instead of forcing a
        // refresh; listeners added without an executor run on the main thread.
        user.getIdToken(false).addOnSuccessListener(result -> {
            String idToken = result == null ? null : result.getToken();
            // A null or blank token is handled like a failed fetch, since the request cannot be
            // sent without a bearer credential.
            if (idToken == null || idToken.trim().isEmpty()) {
                callback.onError("Could not verify your Firebase session.");
                return;
            }
            sendJoinRequest(tournamentId, slotNumbers, gameUids, gameNames, idToken, callback);
        }).addOnFailureListener(e -> callback.onError("Could not verify your Firebase session."));
    }

    private static void sendJoinRequest(String tournamentId, int[] slotNumbers, String[] gameUids, String[] gameNames,
            String idToken, JoinCallback callback) {
        String baseUrl = System.getProperty("backend.base.url", "https://join-backend.example").trim();
        if (baseUrl.isEmpty() || baseUrl.contains("YOUR-SERVICE")) {
            callback.onError("Backend is not configured. Add backend.base.url before building.");
            return;
        }
        // Strips one trailing slash so that appending /joinMatch never produces a double slash.
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

        JSONObject payload = new JSONObject();
        try {
            payload.put("tournamentId", tournamentId);
            JSONArray slots = new JSONArray();
            JSONArray players = new JSONArray();
            // Each slot is written twice: once into the flat slotNumbers array and once as a
            // player object paired with the same index of gameUids and gameNames. If either array
            // is null or shorter, the resulting exception is caught below and reported as a build
            // failure.
            for (int i = 0; i < slotNumbers.length; i++) {
                slots.put(slotNumbers[i]);
                JSONObject player = new JSONObject();
                player.put("slotNumber", slotNumbers[i]);
                player.put("gameUid", gameUids[i]);
                player.put("gameName", gameNames[i]);
                players.put(player);
            }
            payload.put("slotNumbers", slots);
            payload.put("players", players);
        } catch (Exception e) {
            callback.onError("Could not build join request.");
            return;
        }

        // The ID token goes in the Authorization header as a Bearer value for the backend to
        // verify.
        Request request = new Request.Builder()
                .url(baseUrl + "/joinMatch")
                .post(RequestBody.create(payload.toString(), JSON))
                .addHeader("Authorization", "Bearer " + idToken)
                .build();

        JOIN_HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A timeout (a socket timeout or the overall call timeout) gets a retry-later
                // message; any other IOException, such as a refused connection, gets the
                // connectivity message.
                boolean timeout = e instanceof InterruptedIOException;
                String message = timeout
                        ? "Server is waking up. Please try again in a few seconds."
                        : "Could not connect to the server. Please check your internet and try again.";
                JOIN_MAIN.post(() -> callback.onError(message));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response and its body on every path, including the
                // early returns below.
                try (Response r = response) {
                    String body = r.body() == null ? "" : r.body().string();
                    boolean httpOk = r.isSuccessful();
                    int code = r.code();
                    JSONObject json;
                    try {
                        // An empty body parses as an empty object, so the status, fee and slot
                        // reads below fall back to their defaults.
                        json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    } catch (Exception parseErr) {
                        // A non-JSON error body is shown cut to 160 characters plus an ellipsis;
                        // for example, a 200-character page becomes its first 160 characters
                        // followed by .... For a 2xx reply the raw body is not shown.
                        String preview = body.length() > 160 ? body.substring(0, 160) + "..." : body;
                        String message = httpOk
                                ? "Server sent an unexpected response. Please try again."
                                : "Request failed (" + code + "). " + (preview.isEmpty() ? "" : preview);
                        JOIN_MAIN.post(() -> callback.onError(message));
                        return;
                    }
                    if (!httpOk) {
                        // Uses the server's error field when present; otherwise the text reads,
                        // for example, Request failed (403).
                        String message = json.optString("error", "Request failed (" + code + ")");
                        JOIN_MAIN.post(() -> callback.onError(message));
                        return;
                    }
                    String status = json.optString("status", "");
                    // already_registered is checked only after a 2xx status, so it reaches
                    // onAlreadyRegistered only when it comes with a success code.
                    if ("already_registered".equals(status)) {
                        JOIN_MAIN.post(callback::onAlreadyRegistered);
                        return;
                    }
                    int fee = json.optInt("entryFeeCoins", 0);
                    JSONArray slotList = json.optJSONArray("slotNumbers");
                    int[] assigned;
                    // Accepts either a slotNumbers array or a single slotNumber field. For
                    // example, {slotNumbers:[3,7],entryFeeCoins:20} yields [3,7] and fee 20, while
                    // an empty 2xx body yields [0] and fee 0. Non-numeric entries read as 0.
                    if (slotList != null && slotList.length() > 0) {
                        assigned = new int[slotList.length()];
                        for (int i = 0; i < slotList.length(); i++) assigned[i] = slotList.optInt(i);
                    } else {
                        assigned = new int[]{json.optInt("slotNumber", 0)};
                    }
                    int[] finalAssigned = assigned;
                    JOIN_MAIN.post(() -> callback.onSuccess(finalAssigned, fee));
                } catch (Exception e) {
                    // Catches an IOException from reading the body, or any other error, so the
                    // caller still receives exactly one onError.
                    JOIN_MAIN.post(() -> callback.onError("Invalid response from server."));
                }
            }
        });
    }

    /**
     * The long read and call limits tolerate a slow backend; callTimeout caps the whole call,
     * retries included, at 120 seconds.
     */
    private static OkHttpClient newClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(90L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .callTimeout(120L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }
}
