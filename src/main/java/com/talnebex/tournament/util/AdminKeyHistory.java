/*
 * Builds a full-screen dialog that shows the activity-log history of one admin key, with totals,
 * category and period chips, a search box and grouped, expandable rows. show builds every view and
 * one State object, and wires chip clicks and search edits to a single rerender runnable; then it
 * calls load. load first reads admin sessions to find the UIDs whose stored key matches the admin
 * key. It then runs one log query by adminKey plus two per UID (adminUid and actorUid), merges the
 * rows by log ID into State.all and sorts them newest first. render recomputes counts and filters
 * from State on every change, and addSection draws each category as a summary card followed by
 * day-grouped rows from buildRow.
 */
package com.talnebex.tournament.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.tournament.data.FirebaseRepository;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Activity history for one admin key.
 * Merges logs found by key, and by the UIDs of sessions signed in with that key (adminUid and actorUid).
 */
public final class AdminKeyHistory {

    /**
     * The private constructor means the class is never instantiated; every member is static.
     */
    private AdminKeyHistory() {}

    private static final String INK = "#1C1C1E", MUTED = "#68686D",
            BLUE = "#2563EB", GREEN = "#059669", AMBER = "#D97706", RED = "#DC2626", PURPLE = "#7C3AED";
    /**
     * CAT_NAMES, CAT_COLORS and CAT_HINTS are parallel arrays indexed by the numbers catOf
     * returns, with index 0 as the "All" bucket, so all three must keep the same length and order.
     */
    private static final String[] CAT_NAMES = {"All", "Match", "User", "Coins & Withdraw",
            "Content", "Admin Keys", "Other"};
    private static final String[] CAT_COLORS = {BLUE, BLUE, PURPLE, AMBER, GREEN, "#0F766E", MUTED};
    private static final String[] CAT_HINTS = {"", "Match / Tournament / Room / Result ka kaam",
            "User ban-unban, team, report, dispute ka kaam",
            "Coin request, deposit, withdrawal, manual coins", "Banner, announcement, FAQ, content, push",
            "Admin key banana / badalna / hatana", "Baaki activity"};

    /**
     * Mutable state shared by the chip and search listeners, load and render for one dialog.
     * periodDays 0 means no date limit, cat 0 means all categories, and query holds the trimmed,
     * lowercased search text. loading stays true until load finishes, and lastError is only set
     * once loading has ended.
     */
    static final class State {
        final List<Entry> all = new ArrayList<>();
        int periodDays = 0, cat = 0;
        final List<TextView> catChips = new ArrayList<>();
        String query = "", lastError = null;
        boolean loading = true;

        private State() {}
    }

    /**
     * One log row. Its text fields are never null because read passes each one through str; at is
     * epoch millis, or 0 when no numeric time was stored.
     */
    private static final class Entry {
        String id, action, target, details, admin;
        long at;
        int cat;
    }

    /** Shows the key's activity history in a full-screen dialog. */
    public static void show(Activity a, String adminKey, String adminLabel, String roleLabel) {
        State st = new State();
        // A null or empty label falls back to "Admin" for both the profile card and the dialog
        // title.
        String label = adminLabel == null || adminLabel.isEmpty() ? "Admin" : adminLabel;
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout profile = card(a, "#FFFFFF");
        profile.addView(text(a, label, 18, INK, true));
        profile.addView(text(a, roleLabel + "  •  " + adminKey, 12, MUTED, false));
        TextView summary = text(a, "Loading history...", 12, BLUE, true);
        summary.setPadding(0, dp(a, 6), 0, 0); profile.addView(summary);
        root.addView(profile, matchWrap(a, 0));
        LinearLayout statRow = new LinearLayout(a); statRow.setOrientation(LinearLayout.HORIZONTAL);
        // statCard returns only the number TextView, which render later overwrites with the
        // counts.
        TextView sTotal = statCard(a, statRow, "Total", BLUE), sToday = statCard(a, statRow, "Today", GREEN);
        TextView sWeek = statCard(a, statRow, "7 days", PURPLE);
        root.addView(statRow, matchWrap(a, 10));
        HorizontalScrollView categoryScroll = new HorizontalScrollView(a);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout categoryRow = new LinearLayout(a); categoryRow.setOrientation(LinearLayout.HORIZONTAL);
        categoryScroll.addView(categoryRow); root.addView(categoryScroll, matchWrap(a, 10));
        HorizontalScrollView periodScroll = new HorizontalScrollView(a);
        periodScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout periodRow = new LinearLayout(a); periodRow.setOrientation(LinearLayout.HORIZONTAL);
        periodScroll.addView(periodRow); root.addView(periodScroll, matchWrap(a, 10));
        EditText search = new EditText(a); search.setHint("Search action, target or details");
        search.setSingleLine(true); search.setTextSize(14); search.setTextColor(Color.parseColor(INK));
        search.setHintTextColor(Color.parseColor("#9A9AA0"));
        search.setBackground(round(a, "#FFFFFF", 12, "#E5E3DE"));
        search.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10));
        root.addView(search, matchWrap(a, 10));
        LinearLayout list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, matchWrap(a, 4));

        // The one-element array gives the listeners a captured, effectively final holder through
        // which they all reach the same render call.
        final Runnable[] rerender = new Runnable[1];
        rerender[0] = () -> render(a, list, summary, sTotal, sToday, sWeek, st);

        // Category chips get no colours or counts here; render sets their text, colour and
        // background on every pass, so they only look right after the first render.
        for (int c = 0; c < CAT_NAMES.length; c++) {
            final int ci = c; TextView ch = text(a, CAT_NAMES[c], 13, MUTED, true);
            ch.setGravity(Gravity.CENTER); ch.setPadding(dp(a, 14), dp(a, 8), dp(a, 14), dp(a, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT); lp.rightMargin = dp(a, 8); categoryRow.addView(ch, lp);
            // A click only changes st.cat; render then restyles every chip and redraws the list
            // for the new category.
            st.catChips.add(ch); ch.setOnClickListener(v -> { st.cat = ci; rerender[0].run(); });
        }
        // days and labels are parallel. For example, 7 sets periodDays 7, which render turns into
        // startOfDay(6), meaning today plus the six previous calendar days.
        int[] days = {0, 1, 7, 30}; String[] labels = {"All time", "Today", "7 days", "30 days"};
        List<TextView> periodChips = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            int d = days[i]; TextView ch = text(a, labels[i], 13, MUTED, true);
            ch.setGravity(Gravity.CENTER); ch.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT); lp.rightMargin = dp(a, 8); periodRow.addView(ch, lp);
            periodChips.add(ch);
            // Period chips are restyled here rather than in render because their selection is
            // compared against the local days array.
            ch.setOnClickListener(v -> { st.periodDays = d; styleChips(a, periodChips, days, st.periodDays);
                rerender[0].run(); });
        }
        styleChips(a, periodChips, days, st.periodDays);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The query is lowercased with the ENGLISH locale to match how render lowercases
                // the searched text, so matching does not depend on the device locale.
                st.query = s.toString().trim().toLowerCase(Locale.ENGLISH); rerender[0].run();
            }
        });
        new FullScreenDialog.Builder(a).setTitle(label + " • History").setView(root)
                .setPositiveButton("CLOSE", null).show();
        // The first render shows the loading placeholders; load calls the same runnable again once
        // every query has finished.
        rerender[0].run(); load(a, adminKey, st, rerender[0]);
    }

    /**
     * Task listeners added without an executor run on the main thread, so the merged map, the
     * pending counter and the State fields are only touched from that thread.
     */
    private static void load(Activity a, String adminKey, State st, Runnable done) {
        Map<String, Entry> merged = new HashMap<>();
        FirebaseRepository.adminSessions().get().addOnSuccessListener(s -> {
            Set<String> uids = new HashSet<>();
            for (DataSnapshot x : s.getChildren()) {
                Object key = x.child("key").getValue();
                // Each session node's key is taken as a UID, and it is collected only when its
                // "key" child equals adminKey as a string.
                if (key != null && adminKey.equals(String.valueOf(key))) uids.add(x.getKey());
            }
            List<Query> queries = new ArrayList<>();
            // Each query is capped at the last 1000 rows by its ordered child, so one key can show
            // up to 1000 rows per query before merging.
            queries.add(FirebaseRepository.activityLogs().orderByChild("adminKey").equalTo(adminKey).limitToLast(1000));
            for (String uid : uids) {
                queries.add(FirebaseRepository.activityLogs().orderByChild("adminUid").equalTo(uid).limitToLast(1000));
                queries.add(FirebaseRepository.activityLogs().orderByChild("actorUid").equalTo(uid).limitToLast(1000));
            }
            // pending starts at the query count, which is always at least 1 because the adminKey
            // query is always added; firstError keeps only the first failure message.
            int[] pending = {queries.size()}; String[] firstError = {null};
            for (Query q : queries) q.get().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) {
                    for (DataSnapshot row : t.getResult().getChildren()) {
                        // The same log can match by key and by UID; the first copy seen is kept
                        // and later ones are skipped.
                        if (merged.containsKey(row.getKey())) continue;
                        Object ownerKey = row.child("adminKey").getValue();
                        // Rows that carry a different adminKey are dropped, so a UID's work under
                        // another key is not shown; rows with no adminKey are kept.
                        if (ownerKey != null && !adminKey.equals(String.valueOf(ownerKey))) continue;
                        merged.put(row.getKey(), read(row));
                    }
                } else if (firstError[0] == null && t.getException() != null) firstError[0] = t.getException().getMessage();
                // A failed query still decrements pending, so the completion step runs once after
                // the last callback, whatever its outcome.
                if (--pending[0] == 0) {
                    st.all.clear(); st.all.addAll(merged.values());
                    Collections.sort(st.all, (x, y) -> Long.compare(y.at, x.at));
                    // The error is shown only when nothing was merged; if only some queries fail,
                    // the rows that did load are shown with no error.
                    st.loading = false; st.lastError = st.all.isEmpty() ? firstError[0] : null;
                    if (!a.isFinishing() && !a.isDestroyed()) done.run();
                }
            });
        }).addOnFailureListener(e -> {
            // If the session read fails, no log queries run and the dialog goes straight to the
            // error state.
            st.loading = false; st.lastError = e.getMessage();
            if (!a.isFinishing() && !a.isDestroyed()) done.run();
        });
    }

    private static Entry read(DataSnapshot s) {
        Entry e = new Entry(); e.id = s.getKey(); e.action = str(s.child("action").getValue());
        e.target = str(s.child("target").getValue()); e.details = str(s.child("details").getValue());
        e.admin = str(s.child("admin").getValue()); e.cat = catOf(e.action);
        // The timestamp child is preferred and "at" is the fallback; a non-numeric value in both
        // gives 0. For example, a string timestamp with a numeric "at" uses "at".
        Object t = s.child("timestamp").getValue(); if (!(t instanceof Number)) t = s.child("at").getValue();
        e.at = t instanceof Number ? ((Number) t).longValue() : 0; return e;
    }

    private static void render(Activity a, LinearLayout list, TextView summary, TextView sTotal,
            TextView sToday, TextView sWeek, State st) {
        // The list is cleared and rebuilt from scratch on every call; the earlier check keeps
        // views from being touched after the activity has gone.
        if (a.isFinishing() || a.isDestroyed()) return; list.removeAllViews();
        if (st.loading) { summary.setText("Loading history..."); sTotal.setText("-"); sToday.setText("-");
            sWeek.setText("-"); return; }
        if (st.lastError != null) {
            summary.setText("History unavailable"); sTotal.setText("-"); sToday.setText("-"); sWeek.setText("-");
            // Permission errors are recognised only by the word "permission" in the message, which
            // adds an extra hint under the error.
            boolean denied = st.lastError.toLowerCase(Locale.ENGLISH).contains("permission");
            list.addView(text(a, st.lastError + (denied ? "\n\nDatabase rules update nahi hui hai. database.rules.json ko Firebase me publish karo (deploy_rules.sh), phir ye page dobara kholo." : ""),
                    13, RED, false));
            return;
        }
        // The Today and 7-day stats always count the full list, ignoring the period, search and
        // category filters; startOfDay(6) plus today covers seven calendar days.
        long dayStart = startOfDay(0), weekStart = startOfDay(6); int today = 0, week = 0;
        for (Entry e : st.all) { if (e.at >= dayStart) today++; if (e.at >= weekStart) week++; }
        sTotal.setText(String.valueOf(st.all.size())); sToday.setText(String.valueOf(today)); sWeek.setText(String.valueOf(week));
        // A since value of 0 turns the date filter off; periodDays 1 gives startOfDay(0), today's
        // midnight.
        long since = st.periodDays == 0 ? 0 : startOfDay(st.periodDays - 1); List<Entry> shown = new ArrayList<>();
        for (Entry e : st.all) {
            // Whenever a period is chosen, entries with at 0 are excluded, since 0 is below any
            // real midnight.
            if (since > 0 && e.at < since) continue; if (!st.query.isEmpty()) {
                String blob = (e.action + " " + e.target + " " + e.details + " " + e.admin).toLowerCase(Locale.ENGLISH);
                if (!blob.contains(st.query)) continue;
            }
            shown.add(e);
        }
        // counts[0] is the total shown and the other slots count each category of the filtered
        // list, so chip counts follow the period and search but not the selected category.
        int[] counts = new int[CAT_NAMES.length]; for (Entry e : shown) { counts[0]++; counts[e.cat]++; }
        for (int i = 0; i < st.catChips.size(); i++) {
            TextView ch = st.catChips.get(i); boolean active = st.cat == i;
            ch.setText(CAT_NAMES[i] + " " + counts[i]); ch.setTextColor(Color.parseColor(active ? "#FFFFFF" : CAT_COLORS[i]));
            ch.setBackground(round(a, active ? CAT_COLORS[i] : "#FFFFFF", 20,
                    active ? null : CAT_COLORS[i]));
        }
        // This message is chosen only when nothing loaded at all; when rows exist but none pass
        // the filters, the message below is used instead.
        if (st.all.isEmpty()) { summary.setText("Koi activity nahi"); list.addView(text(a, "Is admin ne abhi tak koi activity nahi ki.", 13, MUTED, false)); return; }
        // Because st.all is sorted newest first, index 0 is the latest entry and the last index
        // the oldest; "first" is left out when the oldest entry has no time.
        summary.setText(st.all.size() + " activities  •  last: " + fmt(st.all.get(0).at)
                + (st.all.get(st.all.size() - 1).at > 0 ? "  •  first: " + fmt(st.all.get(st.all.size() - 1).at) : ""));
        if (shown.isEmpty()) { list.addView(text(a, "Is filter me koi activity nahi mili.", 13, MUTED, false)); return; }
        // The All view shows categories 1 through 6 in compact mode, which skips empty ones
        // quietly; a single category shows a message when it is empty.
        if (st.cat == 0) for (int c = 1; c < CAT_NAMES.length; c++) addSection(a, list, c, shown, true);
        else addSection(a, list, st.cat, shown, false);
    }

    /**
     * The summary card holds the category title, hint and per-action tally, while the day headers
     * and rows are added to the list itself, below the card.
     */
    private static void addSection(Activity a, LinearLayout list, int cat, List<Entry> shown, boolean compact) {
        List<Entry> inCat = new ArrayList<>(); for (Entry e : shown) if (e.cat == cat) inCat.add(e);
        if (inCat.isEmpty()) {
            if (!compact) list.addView(text(a, CAT_NAMES[cat] + " me is filter me koi activity nahi mili.", 13, MUTED, false));
            return;
        }
        String color = CAT_COLORS[cat]; LinearLayout box = card(a, "#FFFFFF");
        box.setBackground(round(a, "#FFFFFF", 16, color));
        box.addView(text(a, CAT_NAMES[cat].toUpperCase(Locale.ENGLISH) + "  •  " + inCat.size(), 15, color, true));
        box.addView(text(a, CAT_HINTS[cat], 11, MUTED, false));
        // LinkedHashMap keeps first-seen order, and inCat is newest first, so the tally lists the
        // most recent action kinds first.
        Map<String, Integer> kinds = new LinkedHashMap<>(); for (Entry e : inCat) {
            String k = pretty(e.action); Integer c = kinds.get(k); kinds.put(k, c == null ? 1 : c + 1);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> k : kinds.entrySet()) {
            if (sb.length() > 0) sb.append("\n"); sb.append("• ").append(k.getKey()).append("  ×").append(k.getValue());
        }
        TextView kT = text(a, sb.toString(), 12, INK, false); kT.setPadding(0, dp(a, 8), 0, 0); box.addView(kT);
        list.addView(box, matchWrap(a, 16));
        SimpleDateFormat dFmt = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH),
                tFmt = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
        // Day totals are counted first so each header can show its count before its rows.
        // Newest-first order keeps same-day entries together, so each header appears once, and
        // entries with no time all fall under "Unknown date" at the end.
        Map<String, Integer> dayCounts = new HashMap<>();
        for (Entry e : inCat) { String d = e.at > 0 ? dFmt.format(new Date(e.at)) : "Unknown date"; Integer c = dayCounts.get(d); dayCounts.put(d, c == null ? 1 : c + 1); }
        String lastDay = ""; for (Entry e : inCat) {
            String day = e.at > 0 ? dFmt.format(new Date(e.at)) : "Unknown date";
            if (!day.equals(lastDay)) { lastDay = day; TextView dH = text(a, day + "  •  " + dayCounts.get(day), 13, color, true); dH.setPadding(0, dp(a, 12), 0, dp(a, 2)); list.addView(dH); }
            list.addView(buildRow(a, e, tFmt));
        }
    }

    /**
     * The checks run in order and the first match wins. For example, MATCH_COINS_CREDITED returns
     * 3 and MATCH_LEFT returns 2, even though both start with MATCH; a null action becomes "" and
     * lands in 6.
     */
    private static int catOf(String action) {
        String x = action == null ? "" : action.toUpperCase(Locale.ENGLISH);
        if (x.startsWith("COIN_REQUEST") || x.startsWith("DEPOSIT") || x.startsWith("WITHDRAW")
                || x.startsWith("MANUAL_COINS") || x.equals("MATCH_COINS_CREDITED") || x.equals("TOURNAMENT_SETTLED")) return 3;
        if (x.startsWith("USER_") || x.startsWith("TEAM_") || x.equals("MATCH_LEFT")
                || x.startsWith("REPORT_") || x.startsWith("DISPUTE_")) return 2;
        if (x.startsWith("MATCH") || x.startsWith("ROOM_") || x.startsWith("KILLS") || x.startsWith("RESULT_")
                || x.startsWith("TOURNAMENT") || x.startsWith("WAITLIST") || x.startsWith("CATEGORY")) return 1;
        if (x.startsWith("BANNER") || x.startsWith("ANNOUNCEMENT") || x.startsWith("FAQ")
                || x.startsWith("CONTENT") || x.equals("ADMIN_PUSH")) return 4;
        if (x.startsWith("ADMIN_KEY")) return 5; return 6;
    }

    private static View buildRow(Activity a, Entry e, SimpleDateFormat tFmt) {
        String color = actionColor(e.action); LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        row.setBackground(round(a, "#FFFFFF", 14, "#E5E3DE")); row.setLayoutParams(matchWrap(a, 8));
        LinearLayout top = new LinearLayout(a); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = text(a, pretty(e.action), 12, "#FFFFFF", true); badge.setPadding(dp(a, 10), dp(a, 4), dp(a, 10), dp(a, 4));
        badge.setBackground(round(a, color, 20, null)); top.addView(badge, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A zero-width spacer with weight 1 pushes the time label to the right edge of the top
        // line.
        View sp = new View(a); top.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(text(a, e.at > 0 ? tFmt.format(new Date(e.at)) : "-", 12, MUTED, true)); row.addView(top);
        if (!e.target.isEmpty()) { TextView t = text(a, e.target, 14, INK, true); t.setPadding(0, dp(a, 8), 0, 0); row.addView(t); }
        // When details exist, the extra info from buildMore is hidden behind a tap that also
        // expands the details beyond three lines; otherwise the extra info is always shown.
        String more = buildMore(e); if (!e.details.isEmpty()) {
            TextView d = text(a, e.details, 13, "#3A3A3C", false); d.setPadding(0, dp(a, 4), 0, 0); d.setMaxLines(3);
            d.setEllipsize(TextUtils.TruncateAt.END); row.addView(d);
            TextView m = text(a, more, 11, MUTED, false); m.setPadding(0, dp(a, 8), 0, 0);
            m.setVisibility(View.GONE); row.addView(m);
            TextView hint = text(a, "Tap for full details", 11, BLUE, true); hint.setPadding(0, dp(a, 6), 0, 0); row.addView(hint);
            // The current visibility of the extra info decides the direction, so each tap flips
            // between expanded and collapsed.
            row.setOnClickListener(v -> { boolean show = m.getVisibility() != View.VISIBLE; m.setVisibility(show ? View.VISIBLE : View.GONE);
                d.setMaxLines(show ? Integer.MAX_VALUE : 3); d.setEllipsize(show ? null : TextUtils.TruncateAt.END);
                hint.setText(show ? "Tap to collapse" : "Tap for full details");
            });
        } else { TextView m = text(a, more, 11, MUTED, false); m.setPadding(0, dp(a, 6), 0, 0); row.addView(m); }
        return row;
    }

    /**
     * The time, signer and log ID each go on their own line, with breaks only between the parts
     * present; the result may be empty.
     */
    private static String buildMore(Entry e) {
        StringBuilder sb = new StringBuilder();
        if (e.at > 0) sb.append(new SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.ENGLISH).format(new Date(e.at)));
        // An admin value of exactly "unknown" is treated as absent.
        if (!e.admin.isEmpty() && !"unknown".equals(e.admin)) { if (sb.length() > 0) sb.append("\n"); sb.append("Signed in as: ").append(e.admin); }
        if (e.id != null && !e.id.isEmpty()) { if (sb.length() > 0) sb.append("\n"); sb.append("Log ID: ").append(e.id); }
        return sb.toString();
    }

    /**
     * Substring checks run in order and the first match wins. For example, COIN_REQUEST_REJECT is
     * red, not amber, and ADMIN_KEY_CREATE is green.
     */
    private static String actionColor(String action) {
        String x = action.toUpperCase(Locale.ENGLISH); if (x.contains("DELETE") || x.contains("REMOVE") || x.contains("REJECT")
                || (x.contains("BAN") && !x.contains("BANNER")) || x.contains("REVOKE") || x.contains("CANCEL") || x.contains("CLEAR")) return RED;
        if (x.contains("APPROVE") || x.contains("CREATE") || x.contains("ADD") || x.contains("PUBLISH")
                || x.contains("RELEASE") || x.contains("GENERATE") || x.contains("PAID")) return GREEN;
        if (x.contains("UPDATE") || x.contains("EDIT") || x.contains("CHANGE") || x.contains("SET")) return BLUE;
        if (x.contains("COIN") || x.contains("WITHDRAW") || x.contains("PAYMENT")) return AMBER; return PURPLE;
    }

    /**
     * A chip is selected when its value in the parallel values array equals selected.
     */
    private static void styleChips(Activity a, List<TextView> views, int[] values, int selected) {
        for (int i = 0; i < views.size(); i++) {
            boolean on = values[i] == selected; TextView ch = views.get(i);
            ch.setTextColor(Color.parseColor(on ? "#FFFFFF" : MUTED));
            ch.setBackground(round(a, on ? BLUE : "#FFFFFF", 20, on ? null : "#E5E3DE"));
        }
    }

    private static TextView statCard(Activity a, LinearLayout row, String label, String color) {
        LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        c.setPadding(dp(a, 8), dp(a, 12), dp(a, 8), dp(a, 12)); c.setBackground(round(a, "#FFFFFF", 14, "#E5E3DE"));
        TextView n = text(a, "-", 22, color, true); n.setGravity(Gravity.CENTER); TextView l = text(a, label, 11, MUTED, false);
        l.setGravity(Gravity.CENTER); c.addView(n); c.addView(l); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (row.getChildCount() > 0) lp.setMarginStart(dp(a, 8));
        row.addView(c, lp); return n;
    }
    private static LinearLayout card(Activity a, String fill) { LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(a, 16), dp(a, 14), dp(a, 16), dp(a, 14)); c.setBackground(round(a, fill, 16, "#E5E3DE")); return c; }
    private static LinearLayout.LayoutParams matchWrap(Activity a, int top) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(a, top); return lp; }
    /**
     * A null stroke draws no border, which the selected chips and badges use.
     */
    private static GradientDrawable round(Activity a, String fill, int radius, String stroke) { GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor(fill)); g.setCornerRadius(dp(a, radius)); if (stroke != null) g.setStroke(dp(a, 1), Color.parseColor(stroke)); return g; }
    /**
     * Midnight today in local time, moved back a number of calendar days with Calendar arithmetic.
     * For example, before 0 is today's midnight.
     */
    private static long startOfDay(int before) { Calendar c = Calendar.getInstance(); c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); c.add(Calendar.DAY_OF_YEAR, -before); return c.getTimeInMillis(); }
    /**
     * For example, "ROOM_ID_SET" becomes "Room id set" and an empty action becomes "Activity".
     */
    private static String pretty(String s) { if (s.isEmpty()) return "Activity"; String x = s.replace('_', ' ').toLowerCase(Locale.ENGLISH); return Character.toUpperCase(x.charAt(0)) + x.substring(1); }
    private static String fmt(long t) { return t <= 0 ? "-" : new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(t)); }
    private static TextView text(Activity a, String s, int sp, String color, boolean bold) { TextView t = new TextView(a); t.setText(s);
        t.setTextSize(sp); t.setTextColor(Color.parseColor(color)); t.setGravity(Gravity.START); if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD); return t; }
    /**
     * Scales by the screen density and rounds. For example, 8 at density 2.75 gives 22 pixels.
     */
    private static int dp(Activity a, int v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }
    /**
     * Turns null into "" so the Entry text fields can be used without null checks.
     */
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
