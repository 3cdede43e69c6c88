/*
 * Creates and verifies UPI top-up orders for AddMoneyActivity on the backend, through
 * WithdrawalApiClient's transport (the backend.base.url setting, the signed-in user's ID token,
 * outcomes on the main thread): POST /payments/createOrder and /payments/verifyOrder. The client
 * never writes the wallet: the server credits it.
 */
package com.talnebex.tournament;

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

    private ZapUpiClient() {}

    /** Wakes the server and opens the shared connection before the user taps proceed; no outcome. */
    public static void warmUp() {
        WithdrawalApiClient.post("/health", new JSONObject(), new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject body) { }
            @Override public void onError(String message) { }
        });
    }

    public static void createOrder(int amount, String mobile, Callback cb) {
        JSONObject p = new JSONObject();
        try {
            p.put("amount", amount);
            p.put("mobile", mobile == null ? "" : mobile);
        } catch (Exception e) {
            cb.onError("Could not build request");
            return;
        }
        WithdrawalApiClient.post("/payments/createOrder", p, new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject body) {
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
            cb.onError("Could not build request");
            return;
        }
        WithdrawalApiClient.post("/payments/verifyOrder", p, new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject body) { cb.onResult(body.optString("status", "")); }
            @Override public void onError(String message) { cb.onError(message); }
        });
    }
}
