/*
 * The app's single entry to Firebase: references to each database collection, the sign-in
 * guards, and the writes whose data several screens read back. Every reference points at a fixed
 * location, so a listener added through one reference can be removed through a fresh one. Task
 * and listener callbacks arrive on the main thread.
 *
 * Layout (beyond the collections named by the accessors):
 *   joinedUsers/{matchId}/{uid}   one results row per joined player: kills, placement,
 *                                 gameName, gameUid, slotNumber(s), players, coinRequest
 *   coinHistory/{uid}/{requestId} approved match rewards: amount, status, matchId, kills, title
 *   notifications/{id}            broadcasts: title, description, timestamp, redirect fields
 *   reports/{id}, disputes/{id}   user reports and result disputes for admin review
 */
package com.talnebex.tournament.data;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.talnebex.tournament.util.NotificationRedirect;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FirebaseRepository {

    private FirebaseRepository() {}

    // --- Guards and sign-in ---

    /** True once the default Firebase app is initialised; never throws. */
    public static boolean isReady(Context context) {
        try {
            return context != null && !FirebaseApp.getApps(context).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isFirebaseAvailable(Context context) {
        return isReady(context);
    }

    /** The signed-in user, or null when nobody is signed in or Firebase is not set up. */
    public static FirebaseUser currentUser() {
        try {
            return FirebaseAuth.getInstance().getCurrentUser();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    // --- References ---

    private static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public static DatabaseReference users() { return root().child("users"); }

    public static DatabaseReference tournaments() { return root().child("tournaments"); }

    public static DatabaseReference matches() { return root().child("matches"); }

    public static DatabaseReference gameModes() { return root().child("gameModes"); }

    public static DatabaseReference banners() { return root().child("banners"); }

    public static DatabaseReference withdrawals() { return root().child("withdrawals"); }

    public static DatabaseReference appConfig() { return root().child("appConfig"); }

    public static DatabaseReference appContent() { return root().child("appContent"); }

    public static DatabaseReference leaderboard() { return root().child("leaderboard"); }

    public static DatabaseReference support() { return root().child("support"); }

    public static DatabaseReference coinHistory() { return root().child("coinHistory"); }

    public static DatabaseReference activityLogs() { return root().child("activityLogs"); }

    public static DatabaseReference adminSessions() { return root().child("adminSessions"); }

    public static DatabaseReference publicProfiles() { return root().child("publicProfiles"); }

    public static DatabaseReference categoryPresets() { return root().child("categoryPresets"); }

    public static DatabaseReference notifications() { return root().child("notifications"); }

    public static DatabaseReference tournamentParticipants(String tournamentId) {
        return tournaments().child(tournamentId).child("participants");
    }

    public static DatabaseReference joinedUsers(String matchId) {
        return root().child("joinedUsers").child(matchId);
    }

    // --- Pure helpers ---

    /**
     * Registered accounts are user nodes that carry an email or a phone number; nodes holding only
     * a wallet or stats written for an unknown uid are not counted.
     */
    public static int countRealUsers(DataSnapshot usersSnapshot) {
        int count = 0;
        for (DataSnapshot user : usersSnapshot.getChildren()) {
            if (!text(user.child("email").getValue()).isEmpty()
                    || !text(user.child("phone").getValue()).isEmpty()) count++;
        }
        return count;
    }

    /** A database key for a category id: the characters keys may not hold become '_'. */
    public static String categoryPresetKey(String categoryId) {
        String key = categoryId == null ? "" : categoryId.trim().replaceAll("[.#$\\[\\]/]", "_");
        return key.isEmpty() ? "_" : key;
    }

    // --- Admin log ---

    /**
     * Appends an activity log row signed by the current user, with the admin key of their session
     * when they have one, and the server time.
     */
    public static void logActivity(String action, String target, String details) {
        FirebaseUser user = currentUser();
        Map<String, Object> row = new HashMap<>();
        row.put("action", action);
        row.put("target", target == null ? "" : target);
        row.put("details", details == null ? "" : details);
        row.put("timestamp", ServerValue.TIMESTAMP);
        if (user == null) {
            row.put("admin", "unknown");
            activityLogs().push().setValue(row);
            return;
        }
        row.put("adminUid", user.getUid());
        row.put("actorUid", user.getUid());
        row.put("admin", user.getEmail() == null ? "unknown" : user.getEmail());
        adminSessions().child(user.getUid()).child("key").get().addOnCompleteListener(t -> {
            Object key = t.isSuccessful() && t.getResult() != null ? t.getResult().getValue() : null;
            if (key != null) row.put("adminKey", String.valueOf(key));
            activityLogs().push().setValue(row);
        });
    }

    // --- Match administration ---

    public static Task<Void> saveRoomRelease(String matchId, String roomId, String roomPassword, long releaseAt) {
        Map<String, Object> values = new HashMap<>();
        values.put("roomId", roomId);
        values.put("roomPassword", roomPassword);
        values.put("roomReleaseAt", releaseAt);
        return tournaments().child(matchId).updateChildren(values);
    }

    /** Merges the form's fields into the category, keeping the ones the form does not edit. */
    public static Task<Void> saveGameMode(String idOrNull, Map<String, Object> value) {
        return (idOrNull == null ? gameModes().push() : gameModes().child(idOrNull)).updateChildren(value);
    }

    public static Task<Void> saveBanner(String idOrNull, Map<String, Object> value) {
        return (idOrNull == null ? banners().push() : banners().child(idOrNull)).updateChildren(value);
    }

    public static Task<Void> deleteGameMode(String id) {
        return gameModes().child(id).removeValue();
    }

    public static Task<Void> deleteBanner(String id) {
        return banners().child(id).removeValue();
    }

    /** Removes the tournament together with its match summary and results rows. */
    public static Task<Void> deleteTournament(String id) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("tournaments/" + id, null);
        updates.put("matches/" + id, null);
        updates.put("joinedUsers/" + id, null);
        return root().updateChildren(updates);
    }

    /**
     * Gives every joined player whose request is not yet approved a PENDING request of kills times
     * the rate, and marks the match completed with the result time.
     */
    public static Task<Void> completeMatchAndCreateCoinRequests(String matchId, int defaultRate) {
        return Tasks.whenAllSuccess(joinedUsers(matchId).get(), tournaments().child(matchId).get(),
                matches().child(matchId).get()).continueWithTask(read -> {
            Map<String, Object> updates = new HashMap<>();
            for (DataSnapshot row : ((DataSnapshot) read.getResult().get(0)).getChildren()) {
                if ("APPROVED".equals(requestStatus(row))) continue;
                updates.put("joinedUsers/" + matchId + "/" + row.getKey() + "/coinRequest",
                        pendingRequest(kills(row) * defaultRate));
            }
            // Marks whichever of the tournament and its match summary exist, creating neither.
            if (((DataSnapshot) read.getResult().get(1)).exists()) {
                updates.put("tournaments/" + matchId + "/status", "COMPLETED");
                updates.put("tournaments/" + matchId + "/resultPublishedAt", ServerValue.TIMESTAMP);
            }
            if (((DataSnapshot) read.getResult().get(2)).exists()) {
                updates.put("matches/" + matchId + "/status", "COMPLETED");
            }
            return root().updateChildren(updates);
        });
    }

    /**
     * Recomputes the requests that are still pending or were never made, leaves approved and
     * rejected ones as they are, and logs the reason.
     */
    public static Task<Void> editPublishedMatchResult(String matchId, int defaultRate, String reason) {
        return joinedUsers(matchId).get().continueWithTask(read -> {
            Map<String, Object> updates = new HashMap<>();
            for (DataSnapshot row : read.getResult().getChildren()) {
                String status = requestStatus(row);
                if (!status.isEmpty() && !"PENDING".equals(status)) continue;
                updates.put(row.getKey() + "/coinRequest", pendingRequest(kills(row) * defaultRate));
            }
            return (updates.isEmpty() ? Tasks.<Void>forResult(null) : joinedUsers(matchId).updateChildren(updates))
                    .addOnSuccessListener(done -> logActivity("RESULT_CORRECTED", matchId, reason));
        });
    }

    /** Placement 0 means "not set" and clears it; a pending request follows the new kills. */
    public static Task<Void> saveKillCount(String matchId, String uid, int kills, int placement, int defaultRate) {
        DatabaseReference row = joinedUsers(matchId).child(uid);
        return row.get().continueWithTask(read -> {
            Map<String, Object> updates = new HashMap<>();
            updates.put("kills", kills);
            updates.put("placement", placement > 0 ? placement : null);
            if ("PENDING".equals(requestStatus(read.getResult()))) {
                updates.put("coinRequest/amount", kills * defaultRate);
            }
            return row.updateChildren(updates);
        });
    }

    /**
     * Approves a pending request once: credits the amount to the player's wallet and records it
     * in their coin history under the request id.
     */
    public static Task<Void> approveCoinRequest(String requestId, String uid, int amount, String matchId,
                                                int kills, String title) {
        DatabaseReference row = joinedUsers(matchId).child(uid);
        DatabaseReference balance = users().child(uid).child("wallet").child("balance");
        return Tasks.whenAllSuccess(row.get(), balance.get()).continueWithTask(read -> {
            DataSnapshot rowSnapshot = (DataSnapshot) read.getResult().get(0);
            Object stored = ((DataSnapshot) read.getResult().get(1)).getValue();
            if (!"PENDING".equals(requestStatus(rowSnapshot))) {
                return Tasks.forException(new IllegalStateException("This coin request is no longer pending."));
            }
            long current = stored instanceof Number ? ((Number) stored).longValue() : 0L;
            Map<String, Object> history = new HashMap<>();
            history.put("amount", amount);
            history.put("status", "APPROVED");
            history.put("matchId", matchId);
            history.put("kills", kills);
            history.put("title", title);
            history.put("timestamp", ServerValue.TIMESTAMP);
            Map<String, Object> updates = new HashMap<>();
            updates.put("joinedUsers/" + matchId + "/" + uid + "/coinRequest/status", "APPROVED");
            updates.put("joinedUsers/" + matchId + "/" + uid + "/coinRequest/amount", amount);
            updates.put("coinHistory/" + uid + "/" + requestId, history);
            updates.put("users/" + uid + "/wallet/balance", current + amount);
            return root().updateChildren(updates);
        });
    }

    /** The request id is "{matchId}_{uid}"; uids hold no '_', so the last one splits them. */
    public static Task<Void> rejectCoinRequest(String requestId, String reason) {
        int split = requestId == null ? -1 : requestId.lastIndexOf('_');
        if (split <= 0) return Tasks.forException(new IllegalArgumentException("Unknown coin request."));
        Map<String, Object> updates = new HashMap<>();
        updates.put("status", "REJECTED");
        updates.put("rejectReason", reason == null ? "" : reason);
        return joinedUsers(requestId.substring(0, split)).child(requestId.substring(split + 1))
                .child("coinRequest").updateChildren(updates);
    }

    private static Map<String, Object> pendingRequest(int amount) {
        Map<String, Object> request = new HashMap<>();
        request.put("amount", amount);
        request.put("status", "PENDING");
        return request;
    }

    private static String requestStatus(DataSnapshot row) {
        return text(row.child("coinRequest").child("status").getValue());
    }

    /** Kills may be stored as a number or as numeric text. */
    private static int kills(DataSnapshot row) {
        Object raw = row.child("kills").getValue();
        if (raw instanceof Number) return ((Number) raw).intValue();
        try {
            return Integer.parseInt(text(raw));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // --- Support and broadcasts ---

    public static Task<Void> replyToTicket(String ticketId, String reply, String status) {
        Map<String, Object> values = new HashMap<>();
        values.put("reply", reply);
        values.put("status", status);
        values.put("repliedAt", ServerValue.TIMESTAMP);
        return support().child(ticketId).updateChildren(values);
    }

    /** Stores one in-app notification carrying the redirect fields the inbox opens. */
    public static Task<Void> sendBroadcastNotification(String title, String description,
                                                       NotificationRedirect.Target redirect) {
        Map<String, Object> item = new HashMap<>();
        if (redirect != null) item.putAll(redirect.toFields());
        item.put("title", title);
        item.put("description", description);
        item.put("timestamp", ServerValue.TIMESTAMP);
        return notifications().push().setValue(item);
    }

    // --- Profiles, reports and presets ---

    /** nameLower is normalised exactly as the player search normalises its query. */
    public static void syncPublicProfile(String uid, String name, String bio, String photoUrl) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("name", name);
        profile.put("nameLower", name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " "));
        profile.put("bio", bio == null ? "" : bio);
        profile.put("photoUrl", photoUrl == null ? "" : photoUrl);
        publicProfiles().child(uid).setValue(profile);
    }

    public static Task<Void> submitDispute(String tournamentId, String title, String reason, String description) {
        Map<String, Object> record = new HashMap<>();
        record.put("tournamentId", tournamentId);
        record.put("title", title);
        return submit("disputes", record, reason, description);
    }

    public static Task<Void> submitReport(String type, String targetId, String targetTitle, String reason,
                                          String description) {
        Map<String, Object> record = new HashMap<>();
        record.put("type", type);
        record.put("targetId", targetId);
        record.put("targetTitle", targetTitle);
        return submit("reports", record, reason, description);
    }

    public static Task<Void> submitPlayerReport(String reportedUid, String reportedName, String reason,
                                                String description) {
        return submitReport("PLAYER", reportedUid, reportedName, reason, description);
    }

    /** Adds the reporter, the texts, an OPEN status and the time, then stores the record. */
    private static Task<Void> submit(String collection, Map<String, Object> record, String reason,
                                     String description) {
        FirebaseUser user = currentUser();
        if (user == null) return Tasks.forException(new IllegalStateException("Please sign in first."));
        record.put("reporterUid", user.getUid());
        record.put("reason", reason);
        record.put("description", description);
        record.put("status", "OPEN");
        record.put("createdAt", ServerValue.TIMESTAMP);
        return root().child(collection).push().setValue(record);
    }

    /** Empty content removes the saved value. */
    public static Task<Void> saveCategoryPreset(String categoryId, String field, String content) {
        DatabaseReference ref = categoryPresets().child(categoryPresetKey(categoryId)).child(field);
        return content == null || content.isEmpty() ? ref.removeValue() : ref.setValue(content);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
