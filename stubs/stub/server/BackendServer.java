/*
 * Stand-in for the HTTP servers the app talks to, run in-process on 127.0.0.1 on a free port:
 *   - the backend behind backend.base.url (WithdrawalApiClient, FirebaseDirectJoinClient and
 *     ZapUpiClient): withdrawals, admin withdrawal and coin actions, settlement, leaving and
 *     joining matches, support chat, and UPI payment orders;
 *   - ImgBB's image upload API behind imgbb.base.url (ImgBbUploader), plus the uploaded images.
 * It checks the caller's ID token with the FirebaseAuth stand-in and does its work on the
 * in-memory database stand-in of the same process, so what it writes is what the app reads.
 * As a billing stand-in it never takes money: orders stay pending and never credit the wallet.
 *
 * Settlement (/admin/settleTournament), as the stand-in does it; the real server's rules are not
 * in this code. A BATTLE_1V1 result credits each battleCoins amount (uid → coins) to that player's
 * wallet, or, with battleRefund, gives each joined player back entryFeeCoins per joined slot. Any
 * other result system splits prizePoolCoins equally among the winners (winnerUids, else
 * winnerUid; the remainder of an uneven split is not paid) and counts a win in their stats/wins.
 * Coins paid, refunds aside, are added to leaderboard/allTime/{uid}/score with the player's name
 * and photoUrl from publicProfiles/{uid}, keeping the stored ones where that has none. A
 * tournament that is missing or already settled, or a
 * payee who has no joined slot in it, is refused and nothing is paid; payoutOption, teamRanks and
 * the messages are not used. Match coins (/admin/creditMatchCoins) approve and credit the match's
 * PENDING coin requests as FirebaseRepository.approveCoinRequest does one.
 *
 * Support chat (/support/chat) files the conversation under support/ as an OPEN ticket. A call
 * continues one of the player's OPEN tickets, and updates it, only when that ticket's stored
 * messages are, one for one, the first messages of the posted conversation and the posted
 * conversation is longer; where several do, the one with the most stored messages.
 *
 * Use: BackendServer s = BackendServer.start().configure(); ... s.stop();
 * configure() points backend.base.url, imgbb.base.url and imgbb.api.key at this server.
 */
package stub.server;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** The backend, payment and image-upload stand-in. One request at a time, on the server thread. */
public final class BackendServer {

    /** Key that configure() hands to ImgBbUploader; any non-blank key is accepted. */
    public static final String IMGBB_KEY = "stand-in-key";
    private static final String UPI_PATTERN = "[a-zA-Z0-9._\\-]{2,}@[a-zA-Z]{2,}";

    private final HttpServer http;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    /** orderId → {uid, amount, createdAt}; orders live only in memory. */
    private final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    /** image id → bytes. */
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private BackendServer(HttpServer http) {
        this.http = http;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts on 127.0.0.1 on a free port; sets no property (see configure). */
    public static BackendServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BackendServer server = new BackendServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String baseUrl() { return baseUrl; }

    /** Points backend.base.url, imgbb.base.url and imgbb.api.key at this server. */
    public BackendServer configure() {
        System.setProperty("backend.base.url", baseUrl);
        System.setProperty("imgbb.base.url", baseUrl);
        System.setProperty("imgbb.api.key", IMGBB_KEY);
        return this;
    }

    /** Stops at once; the properties configure() set are left as they are. */
    public void stop() { http.stop(0); }

    // --- routing ---

    /** A refusal: the status and the message sent as {"error": message}. */
    private static final class Fail extends Exception {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/health")) { json(ex, 200, ok()); return; }
            if (path.startsWith("/pay/")) { payPage(ex, path.substring(5)); return; }
            if (path.startsWith("/i/")) { image(ex, path.substring(3)); return; }
            if (path.equals("/1/upload")) {
                if (!post) throw new Fail(405, "Use POST.");
                upload(ex);
                return;
            }
            // The rest are POST routes; the token is checked before the body (401 before 400).
            if (!post) throw new Fail(405, "Use POST.");
            JSONObject out;
            switch (path) {
                case "/requestWithdrawal": out = requestWithdrawal(uid(ex), body(ex)); break;
                case "/admin/approveWithdrawal": out = approveWithdrawal(uid(ex), body(ex)); break;
                case "/admin/deleteWithdrawal": out = deleteWithdrawal(uid(ex), body(ex)); break;
                case "/admin/deleteAllWithdrawals": out = deleteAllWithdrawals(uid(ex)); break;
                case "/admin/adjustCoins": out = adjustCoins(uid(ex), body(ex)); break;
                case "/admin/creditMatchCoins": out = creditMatchCoins(uid(ex), body(ex)); break;
                case "/admin/settleTournament": out = settleTournament(uid(ex), body(ex)); break;
                case "/leaveMatch": out = leaveMatch(uid(ex), body(ex)); break;
                case "/support/chat": out = supportChat(uid(ex), body(ex)); break;
                case "/joinMatch": out = joinMatch(uid(ex), body(ex)); break;
                case "/payments/createOrder": out = createOrder(uid(ex), body(ex)); break;
                case "/payments/verifyOrder": out = verifyOrder(uid(ex), body(ex)); break;
                default: throw new Fail(404, "Not found.");
            }
            json(ex, 200, out);
        } catch (Fail f) {
            json(ex, f.code, obj("error", f.getMessage()));
        } catch (Exception e) {
            json(ex, 500, obj("error", "Server error: " + e));
        }
    }

    // --- backend: withdrawals and admin ---

    private JSONObject requestWithdrawal(String uid, JSONObject in) throws Exception {
        int amount = intField(in, "amount");
        String upiId = text(in, "upiId");
        if (amount < 50) throw new Fail(400, "Minimum withdrawal is ₹50.");
        if (!upiId.matches(UPI_PATTERN)) throw new Fail(400, "Enter a valid UPI ID, like name@bank.");
        long balance = number(read("users/" + uid + "/wallet/balance"), 0);
        if (amount > balance) throw new Fail(400, "You only have ₹" + balance + " available.");
        String id = ref("withdrawals").push().getKey();
        Map<String, Object> w = map("uid", uid, "amount", (long) amount, "upiId", upiId,
                "status", "PENDING", "createdAt", System.currentTimeMillis());
        String deviceId = in.optString("deviceId", "").trim();
        if (!deviceId.isEmpty()) w.put("deviceId", deviceId);
        // The amount is held (taken from the balance) while the request is pending.
        write(map("withdrawals/" + id, w, "users/" + uid + "/wallet/balance", balance - amount));
        return obj("ok", true, "withdrawalId", id);
    }

    private JSONObject approveWithdrawal(String uid, JSONObject in) throws Exception {
        String id = id(in, "withdrawalId");
        String action = text(in, "action").toUpperCase(Locale.ROOT);
        if (!action.equals("APPROVED") && !action.equals("REJECTED")) {
            throw new Fail(400, "action must be APPROVED or REJECTED.");
        }
        DataSnapshot w = withdrawal(id);
        if (!"PENDING".equalsIgnoreCase(str(w.child("status")))) {
            throw new Fail(400, "This withdrawal is already resolved.");
        }
        Map<String, Object> updates = map("withdrawals/" + id + "/status", action,
                "withdrawals/" + id + "/resolvedAt", System.currentTimeMillis(),
                "withdrawals/" + id + "/resolvedBy", uid);
        if (action.equals("REJECTED")) {
            String owner = str(w.child("uid"));
            long balance = number(read("users/" + owner + "/wallet/balance"), 0);
            updates.put("users/" + owner + "/wallet/balance", balance + number(w.child("amount"), 0));
        }
        write(updates);
        return obj("ok", true, "status", action);
    }

    private JSONObject deleteWithdrawal(String uid, JSONObject in) throws Exception {
        String id = id(in, "withdrawalId");
        DataSnapshot w = withdrawal(id);
        if ("PENDING".equalsIgnoreCase(str(w.child("status")))) {
            throw new Fail(400, "Approve or reject it first to resolve this request.");
        }
        write(map("withdrawals/" + id, null));
        return ok();
    }

    private JSONObject deleteAllWithdrawals(String uid) throws Exception {
        Map<String, Object> updates = new HashMap<>();
        for (DataSnapshot w : read("withdrawals").getChildren()) {
            if (!"PENDING".equalsIgnoreCase(str(w.child("status")))) updates.put("withdrawals/" + w.getKey(), null);
        }
        if (!updates.isEmpty()) write(updates);
        return obj("ok", true, "deleted", updates.size());
    }

    private JSONObject adjustCoins(String uid, JSONObject in) throws Exception {
        String target = id(in, "uid");
        String action = text(in, "action").toUpperCase(Locale.ROOT);
        int amount = intField(in, "amount");
        String reason = text(in, "reason");
        if (!action.equals("ADD") && !action.equals("DEDUCT")) throw new Fail(400, "action must be ADD or DEDUCT.");
        if (amount <= 0) throw new Fail(400, "amount must be more than 0.");
        if (!read("users/" + target).exists()) throw new Fail(404, "User not found.");
        long balance = number(read("users/" + target + "/wallet/balance"), 0);
        long next = action.equals("ADD") ? balance + amount : balance - amount;
        if (next < 0) throw new Fail(400, "Not enough coins: the balance is " + balance + ".");
        write(map("users/" + target + "/wallet/balance", next,
                "users/" + target + "/wallet/lastAdjustment", map("action", action, "amount", (long) amount,
                        "reason", reason, "by", uid, "at", System.currentTimeMillis())));
        return obj("ok", true, "balance", next);
    }

    /** Approves and credits every PENDING coin request of the match; answers the total credited. */
    private JSONObject creditMatchCoins(String uid, JSONObject in) throws Exception {
        String id = id(in, "tournamentId");
        DataSnapshot t = read("tournaments/" + id);
        DataSnapshot m = read("matches/" + id);
        if (!t.exists() && !m.exists()) throw new Fail(404, "Match not found.");
        String title = t.exists() ? str(t.child("title")) : str(m.child("title"));
        Map<String, Object> updates = new HashMap<>();
        long credited = 0;
        for (DataSnapshot row : read("joinedUsers/" + id).getChildren()) {
            if (!"PENDING".equals(str(row.child("coinRequest/status")))) continue;
            String player = row.getKey();
            long amount = number(row.child("coinRequest/amount"), 0);
            updates.put("joinedUsers/" + id + "/" + player + "/coinRequest/status", "APPROVED");
            updates.put("coinHistory/" + player + "/" + id + "_" + player, map("amount", amount, "status", "APPROVED",
                    "matchId", id, "kills", number(row.child("kills"), 0), "title", title,
                    "timestamp", System.currentTimeMillis()));
            long balance = number(read("users/" + player + "/wallet/balance"), 0);
            updates.put("users/" + player + "/wallet/balance", balance + amount);
            credited += amount;
        }
        if (!updates.isEmpty()) write(updates);
        return obj("ok", true, "credited", credited);
    }

    /** Pays the result from the payload as the header says, then marks the tournament settled. */
    private JSONObject settleTournament(String uid, JSONObject in) throws Exception {
        String id = id(in, "tournamentId");
        DataSnapshot t = read("tournaments/" + id);
        if (!t.exists()) throw new Fail(404, "Tournament not found.");
        if (Boolean.TRUE.equals(t.child("settled").getValue())) throw new Fail(409, "This tournament is already settled.");
        Map<String, Long> joinedSlots = new HashMap<>();
        for (DataSnapshot p : t.child("participants").getChildren()) {
            if ("JOINED".equals(str(p.child("status")))) joinedSlots.merge(str(p.child("uid")), 1L, Long::sum);
        }
        boolean battle = "BATTLE_1V1".equals(in.optString("resultSystem"));
        boolean refund = battle && in.optBoolean("battleRefund");
        Map<String, Long> pay = new LinkedHashMap<>();
        if (refund) {
            long fee = number(t.child("entryFeeCoins"), 0);
            for (Map.Entry<String, Long> e : joinedSlots.entrySet()) pay.put(e.getKey(), fee * e.getValue());
        } else if (battle) {
            JSONObject coins = in.optJSONObject("battleCoins");
            if (coins == null) throw new Fail(400, "battleCoins is required.");
            for (Iterator<String> k = coins.keys(); k.hasNext(); ) {
                String player = k.next();
                pay.put(player, (long) intField(coins, player));
            }
        } else {
            JSONArray list = in.optJSONArray("winnerUids");
            List<String> winners = new ArrayList<>();
            for (int i = 0; list != null && i < list.length(); i++) {
                String w = list.optString(i).trim();
                if (!w.isEmpty() && !winners.contains(w)) winners.add(w);
            }
            String single = in.optString("winnerUid").trim();
            if (winners.isEmpty() && !single.isEmpty()) winners.add(single);
            for (String w : winners) pay.put(w, number(t.child("prizePoolCoins"), 0) / winners.size());
        }
        for (String player : pay.keySet()) {
            if (!joinedSlots.containsKey(player)) {
                throw new Fail(400, "Player " + player + " has not joined this tournament.");
            }
        }
        Map<String, Object> updates = map("tournaments/" + id + "/settled", true,
                "tournaments/" + id + "/status", "COMPLETED", "tournaments/" + id + "/settledAt", System.currentTimeMillis());
        for (Map.Entry<String, Long> e : pay.entrySet()) {
            String p = e.getKey();
            updates.put("users/" + p + "/wallet/balance", number(read("users/" + p + "/wallet/balance"), 0) + e.getValue());
            if (!battle) updates.put("users/" + p + "/stats/wins", number(read("users/" + p + "/stats/wins"), 0) + 1);
            if (refund || e.getValue() == 0) continue;
            DataSnapshot profile = read("publicProfiles/" + p);
            DataSnapshot stored = read("leaderboard/allTime/" + p);
            updates.put("leaderboard/allTime/" + p, map("score", number(stored.child("score"), 0) + e.getValue(),
                    "name", kept(profile.child("name"), stored.child("name")),
                    "photoUrl", kept(profile.child("photoUrl"), stored.child("photoUrl"))));
        }
        write(updates);
        return ok();
    }

    private JSONObject supportChat(String uid, JSONObject in) throws Exception {
        JSONArray messages = in.optJSONArray("messages");
        if (messages == null || messages.length() == 0) throw new Fail(400, "messages is required.");
        List<Object> conversation = new ArrayList<>();
        String first = "";
        String last = "";
        for (int i = 0; i < messages.length(); i++) {
            Object m = messages.get(i);
            JSONObject o = m instanceof JSONObject ? (JSONObject) m : null;
            String role = o == null ? "user" : o.optString("role", "user");
            String content = o == null ? String.valueOf(m) : o.optString("content", o.optString("text", ""));
            conversation.add(map("role", role, "content", content));
            if (role.equalsIgnoreCase("user") && !content.trim().isEmpty()) {
                if (first.isEmpty()) first = content.trim();
                last = content.trim();
            }
        }
        if (last.isEmpty()) throw new Fail(400, "Type a message first.");
        String id = openTicket(uid, conversation);
        if (id != null) {
            write(map("support/" + id + "/description", last, "support/" + id + "/messages", conversation));
        } else {
            id = ref("support").push().getKey();
            write(map("support/" + id, map("uid", uid,
                    "subject", first.length() > 60 ? first.substring(0, 60) + "…" : first,
                    "description", last, "status", "OPEN", "messages", conversation,
                    "createdAt", System.currentTimeMillis())));
        }
        return obj("reply", "Thanks, we have your message. An admin will reply to this ticket soon.", "ticketId", id);
    }

    /**
     * The player's OPEN support ticket whose stored messages begin the longer posted conversation,
     * so a chat that goes on updates its own ticket; the longest such one, else null.
     */
    private static String openTicket(String uid, List<Object> conversation) throws Exception {
        DataSnapshot mine = Tasks.await(ref("support").orderByChild("uid").equalTo(uid).get(), 10, TimeUnit.SECONDS);
        DataSnapshot best = null;
        for (DataSnapshot t : mine.getChildren()) {
            if (!str(t.child("status")).equalsIgnoreCase("OPEN")) continue;
            int stored = (int) t.child("messages").getChildrenCount();
            if (stored >= conversation.size() || !conversation.subList(0, stored).equals(t.child("messages").getValue())) continue;
            if (best == null || stored > best.child("messages").getChildrenCount()) best = t;
        }
        return best == null ? null : best.getKey();
    }

    // --- backend: joining and leaving ---

    private JSONObject joinMatch(String uid, JSONObject in) throws Exception {
        String id = id(in, "tournamentId");
        DataSnapshot t = read("tournaments/" + id);
        if (!t.exists()) throw new Fail(404, "Match not found.");
        String status = str(t.child("status")).toUpperCase(Locale.ROOT);
        if (status.equals("COMPLETED") || status.equals("CANCELLED")) {
            throw new Fail(400, "This match is over and takes no more joins.");
        }
        String registration = str(t.child("registrationStatus"));
        if (!registration.isEmpty() && !registration.equalsIgnoreCase("OPEN")) {
            throw new Fail(400, "Registration for this match is closed.");
        }
        JSONArray slotArray = in.optJSONArray("slotNumbers");
        if (slotArray == null || slotArray.length() == 0) throw new Fail(400, "Please select at least one slot.");
        if (slotArray.length() > 4) throw new Fail(400, "You can join with at most 4 slots at a time.");
        long total = number(t.child("totalSlots"), 48);
        List<Long> slots = new ArrayList<>();
        for (int i = 0; i < slotArray.length(); i++) {
            Object v = slotArray.get(i);
            long slot = v instanceof Number ? ((Number) v).longValue() : 0;
            if (slot < 1 || slot > total) throw new Fail(400, "Slot " + v + " is not valid.");
            if (slots.contains(slot)) throw new Fail(400, "Slot " + slot + " is listed twice.");
            slots.add(slot);
        }
        Map<Long, JSONObject> players = new HashMap<>();
        JSONArray playerArray = in.optJSONArray("players");
        for (int i = 0; playerArray != null && i < playerArray.length(); i++) {
            JSONObject p = playerArray.optJSONObject(i);
            if (p != null) players.put(p.optLong("slotNumber"), p);
        }
        for (long slot : slots) {
            JSONObject p = players.get(slot);
            if (p == null || p.optString("gameUid", "").trim().isEmpty()) {
                throw new Fail(400, "Enter the game UID for slot " + slot + ".");
            }
            if (p.optString("gameName", "").trim().isEmpty()) {
                throw new Fail(400, "Enter the game name for slot " + slot + ".");
            }
        }
        DataSnapshot participants = t.child("participants");
        boolean joined = read("joinedUsers/" + id + "/" + uid).exists();
        for (DataSnapshot p : participants.getChildren()) {
            if (uid.equals(str(p.child("uid"))) && "JOINED".equals(str(p.child("status")))) joined = true;
        }
        if (joined) return obj("status", "already_registered");
        for (long slot : slots) {
            DataSnapshot p = participants.child(String.valueOf(slot));
            if (p.exists() && !uid.equals(str(p.child("uid")))) throw new Fail(409, "Slot " + slot + " is already taken.");
        }
        long fee = number(t.child("entryFeeCoins"), 0);
        long balance = number(read("users/" + uid + "/wallet/balance"), 0);
        if (balance < fee * slots.size()) throw new Fail(400, "Not enough coins to join.");

        long now = System.currentTimeMillis();
        Map<String, Object> updates = new HashMap<>();
        Map<String, Object> rowPlayers = new LinkedHashMap<>();
        for (long slot : slots) {
            JSONObject p = players.get(slot);
            String gameUid = p.optString("gameUid").trim();
            String gameName = p.optString("gameName").trim();
            updates.put("tournaments/" + id + "/participants/" + slot, map("status", "JOINED", "uid", uid,
                    "slotNumber", slot, "gameUid", gameUid, "gameName", gameName, "joinedAt", now));
            rowPlayers.put(String.valueOf(slot), map("slotNumber", slot, "gameName", gameName, "gameUid", gameUid));
        }
        JSONObject firstPlayer = players.get(slots.get(0));
        updates.put("joinedUsers/" + id + "/" + uid, map("userId", uid,
                "gameName", firstPlayer.optString("gameName").trim(), "gameUid", firstPlayer.optString("gameUid").trim(),
                "slotNumber", slots.get(0), "slotNumbers", slots, "players", rowPlayers, "joinedAt", now));
        updates.put("tournaments/" + id + "/joinedSlots", number(t.child("joinedSlots"), 0) + slots.size());
        updates.put("users/" + uid + "/wallet/balance", balance - fee * slots.size());
        updates.put("users/" + uid + "/stats/joinedMatches", number(read("users/" + uid + "/stats/joinedMatches"), 0) + 1);
        write(updates);
        return obj("status", "joined", "slotNumbers", new JSONArray(slots), "entryFeeCoins", fee);
    }

    private JSONObject leaveMatch(String uid, JSONObject in) throws Exception {
        String id = id(in, "tournamentId");
        DataSnapshot t = read("tournaments/" + id);
        if (!t.exists()) throw new Fail(404, "Match not found.");
        Map<String, Object> updates = new HashMap<>();
        List<Long> left = new ArrayList<>();
        for (DataSnapshot p : t.child("participants").getChildren()) {
            if (uid.equals(str(p.child("uid")))) {
                updates.put("tournaments/" + id + "/participants/" + p.getKey(), null);
                left.add(number(p.child("slotNumber"), 0));
            }
        }
        boolean hasRow = read("joinedUsers/" + id + "/" + uid).exists();
        if (left.isEmpty() && !hasRow) throw new Fail(400, "You have not joined this match.");
        long refund = number(t.child("entryFeeCoins"), 0) * left.size();
        updates.put("joinedUsers/" + id + "/" + uid, null);
        updates.put("tournaments/" + id + "/joinedSlots", Math.max(0, number(t.child("joinedSlots"), 0) - left.size()));
        updates.put("users/" + uid + "/wallet/balance", number(read("users/" + uid + "/wallet/balance"), 0) + refund);
        updates.put("users/" + uid + "/stats/joinedMatches",
                Math.max(0, number(read("users/" + uid + "/stats/joinedMatches"), 0) - 1));
        write(updates);
        return obj("ok", true, "slotNumbers", new JSONArray(left), "refundedCoins", refund);
    }

    // --- payments (billing stand-in: always unpaid) ---

    private JSONObject createOrder(String uid, JSONObject in) throws Exception {
        int amount = intField(in, "amount");
        if (amount < 10 || amount > 10000) throw new Fail(400, "Enter an amount between ₹10 and ₹10000.");
        String orderId = "order_" + hex(8);
        orders.put(orderId, map("uid", uid, "amount", (long) amount, "createdAt", System.currentTimeMillis()));
        return obj("orderId", orderId, "paymentUrl", baseUrl + "/pay/" + orderId);
    }

    /** Unknown (or another user's) orders are "failed"; known ones stay "pending" forever. */
    private JSONObject verifyOrder(String uid, JSONObject in) throws Exception {
        Map<String, Object> order = orders.get(id(in, "orderId"));
        boolean mine = order != null && uid.equals(order.get("uid"));
        return obj("status", mine ? "pending" : "failed");
    }

    private void payPage(HttpExchange ex, String orderId) throws IOException {
        Map<String, Object> order = orders.get(orderId);
        String text = order == null ? "Unknown payment order."
                : "Order " + orderId + " for ₹" + order.get("amount") + " cannot be paid here: this is a"
                + " stand-in for the payment service, and no money is taken or credited.";
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Payment</title></head>"
                + "<body><h1>Payment not available</h1><p>" + text + "</p></body></html>";
        send(ex, order == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // --- image upload (ImgBB API shape) ---

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        // Only a URL-encoded form body is parsed, and fields other than key and image, such as
        // ImgBB's name and expiration, are ignored. Multipart uploads and an image given as a URL,
        // both of which ImgBB takes, are not handled here.
        for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (form.getOrDefault("key", "").trim().isEmpty()) { uploadError(ex, "Invalid API key"); return; }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(form.getOrDefault("image", "").trim());
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        String type = imageType(bytes);
        if (type == null) { uploadError(ex, bytes.length == 0 ? "Empty upload source." : "Invalid image source."); return; }
        String id = hex(6);
        images.put(id, bytes);
        String url = baseUrl + "/i/" + id + "." + type.substring(6);
        // The answer carries only id, url, display_url and size. ImgBB's answer also has fields
        // such as title, width, height, thumb, medium and delete_url.
        JSONObject data = obj("id", id, "url", url, "display_url", url, "size", bytes.length);
        json(ex, 200, obj("data", data, "success", true, "status", 200));
    }

    private void uploadError(HttpExchange ex, String message) throws IOException {
        json(ex, 400, obj("error", obj("message", message), "success", false, "status", 400));
    }

    private void image(HttpExchange ex, String name) throws IOException {
        int dot = name.indexOf('.');
        byte[] bytes = images.get(dot < 0 ? name : name.substring(0, dot));
        if (bytes == null) { send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
        send(ex, 200, imageType(bytes), bytes);
    }

    /** The content type told by the magic bytes, or null when they are no known image. */
    private static String imageType(byte[] b) {
        // Only PNG, JPEG, GIF, WebP and BMP are recognised. ImgBB also accepts other formats such
        // as TIFF, which this stub rejects as an invalid image source.
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) return "image/jpeg";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        if (b.length > 14 && b[0] == 'B' && b[1] == 'M') return "image/bmp";
        return null;
    }

    // --- request helpers ---

    /** The uid behind the Bearer token, or a 401. */
    private static String uid(HttpExchange ex) throws Fail {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            throw new Fail(401, "Sign-in token missing. Please sign in again.");
        }
        String uid = FirebaseAuth.uidForToken(auth.substring(7).trim());
        if (uid == null) throw new Fail(401, "Your session is not valid. Please sign in again.");
        return uid;
    }

    private static JSONObject body(HttpExchange ex) throws IOException, Fail {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw new Fail(400, "The request body must be a JSON object.");
        }
    }

    /** A non-blank string field, trimmed. */
    private static String text(JSONObject in, String name) throws Fail {
        Object v = in.opt(name);
        String s = v instanceof String ? ((String) v).trim() : "";
        if (s.isEmpty()) throw new Fail(400, name + " is required.");
        return s;
    }

    /** A text field that names a database key, so it may not hold . # $ [ ] or /. */
    private static String id(JSONObject in, String name) throws Fail {
        String s = text(in, name);
        if (s.matches(".*[.#$\\[\\]/].*")) throw new Fail(400, name + " is not valid.");
        return s;
    }

    private static int intField(JSONObject in, String name) throws Fail {
        Object v = in.opt(name);
        if (!(v instanceof Number) || ((Number) v).doubleValue() != ((Number) v).intValue()) {
            throw new Fail(400, name + " must be a whole number.");
        }
        return ((Number) v).intValue();
    }

    // --- database helpers (the in-memory stand-in of this process) ---

    private static DatabaseReference ref(String path) {
        DatabaseReference r = FirebaseDatabase.getInstance().getReference();
        for (String part : path.split("/")) r = r.child(part);
        return r;
    }

    /** Waits for the value, which the stand-in hands over on the main looper. */
    private static DataSnapshot read(String path) throws Exception {
        return Tasks.await(ref(path).get(), 10, TimeUnit.SECONDS);
    }

    /**
     * Root-relative multi-path update; a null value deletes. The stand-in applies it at once (only
     * its completion waits for the main looper), so it is not awaited.
     */
    private static void write(Map<String, Object> updates) {
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }

    private static DataSnapshot withdrawal(String id) throws Exception {
        DataSnapshot w = read("withdrawals/" + id);
        if (!w.exists()) throw new Fail(404, "Withdrawal not found.");
        return w;
    }

    private static String str(DataSnapshot s) {
        Object v = s.getValue();
        return v == null ? "" : String.valueOf(v);
    }

    /** The fresh value, else the stored one when the fresh one is blank. */
    private static String kept(DataSnapshot fresh, DataSnapshot stored) {
        String value = str(fresh);
        return value.isEmpty() ? str(stored) : value;
    }

    private static long number(DataSnapshot s, long fallback) {
        Object v = s.getValue();
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? fallback : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // --- tiny JSON / response helpers ---

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static JSONObject ok() { return obj("ok", true); }

    /** A JSON object from name/value pairs. */
    private static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
