/*
 * Builds a numbered list of the players who have joined one tournament, and keeps it up to date.
 * attach() registers a Firebase value listener on the tournament's participants node. Every
 * snapshot goes to render(), which flattens slots into player rows and sorts them by slot number.
 * render() then clears and rebuilds every child view of the container and writes the row total
 * into the count view. detach() must be given the same listener instance that attach() stored, so
 * the two calls are meant to be paired around the host's visible lifetime.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.tournament.data.FirebaseRepository;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A compact numbered list of who has joined a tournament: a count, a
 * "No players have joined yet" placeholder when empty, each player as
 * "n." + name, and a divider between players (none after the last).
 *
 * <p>It reads the tournament's {@code participants} node directly and keeps
 * listening while attached, so a join shows up as soon as it's written. Built
 * entirely in code against any {@link LinearLayout} container and its count
 * {@link TextView}.
 */
public final class JoinedPlayersList {

    private final LinearLayout list;
    private final TextView countView;
    private final String tournamentId;

    /**
     * Non-null exactly between attach() and detach(). attach() uses it to avoid registering twice,
     * and detach() needs this same instance to unregister.
     */
    private ValueEventListener listener;

    public JoinedPlayersList(LinearLayout list, TextView countView, String tournamentId) {
        this.list = list;
        this.countView = countView;
        this.tournamentId = tournamentId;
    }

    /** Start listening for joins; safe to call again (no duplicate listener). */
    public void attach() {
        // Without a tournament id there is no node to watch, so the list is never filled and keeps
        // whatever it already showed.
        if (tournamentId == null || tournamentId.isEmpty() || listener != null) {
            return;
        }
        listener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                render(snapshot);
            }

            @Override public void onCancelled(DatabaseError error) {
                // Keep showing the last-rendered state on a failed read.
            }
        };
        FirebaseRepository.tournamentParticipants(tournamentId)
                .addValueEventListener(listener);
    }

    /** Stop listening. */
    public void detach() {
        // The tournamentId check mirrors attach(): with no id, no listener was ever registered.
        if (listener != null && tournamentId != null) {
            FirebaseRepository.tournamentParticipants(tournamentId)
                    .removeEventListener(listener);
        }
        // Cleared even when nothing was removed, so a later attach() can register again.
        listener = null;
    }

    /**
     * Called on every change to the participants node, with the whole node rather than a diff, so
     * each call rebuilds the list from scratch.
     */
    private void render(DataSnapshot snapshot) {
        // Flatten every slot into its player-level rows (duo/squad =
        // one row per player), so the count matches the players listed.
        final List<Row> rows = new ArrayList<>();
        for (DataSnapshot slot : snapshot.getChildren()) {
            // A RESERVING hold is not a joined seat, so it adds no rows.
            if ("RESERVING".equals(str(slot.child("status").getValue()))) {
                continue;
            }
            boolean added = false;
            // Team slots hold one child per member under "players". Each member becomes its own
            // row, so a squad of four adds four rows and counts as four.
            for (DataSnapshot p : slot.child("players").getChildren()) {
                Row r = new Row();
                // A member's slot comes from its own slotNumber. If that is missing or
                // unparseable, the member key is parsed instead (key "3" gives 3), and failing
                // both it is 0, which sorts first.
                r.slot = toInt(p.child("slotNumber").getValue(),
                        toInt(p.getKey(), 0));
                r.name = str(p.child("gameName").getValue());
                r.gameUid = str(p.child("gameUid").getValue());
                // A member with a blank gameName borrows the slot-level name, so every member of
                // that slot shows the same text.
                if (r.name.isEmpty()) {
                    r.name = str(slot.child("gameName").getValue());
                }
                rows.add(r);
                added = true;
            }
            // Reached when the slot has no "players" children at all. Such a slot adds exactly one
            // row, keyed by the slot's own slotNumber.
            if (!added) {
                // Solo slots carry the name on the slot itself.
                Row r = new Row();
                r.slot = toInt(slot.child("slotNumber").getValue(), 0);
                r.name = str(slot.child("gameName").getValue());
                r.gameUid = str(slot.child("gameUid").getValue());
                rows.add(r);
            }
        }
        // Collections.sort is stable, so rows with equal slot numbers, such as the members of one
        // team, keep their snapshot order.
        Collections.sort(rows, (a, b) -> Integer.compare(a.slot, b.slot));

        final Context c = list.getContext();
        // Everything is removed before re-adding, so repeated snapshots never stack duplicate
        // rows.
        list.removeAllViews();

        if (countView != null) {
            // The count is the number of flattened rows, not the number of slots: two duo slots
            // show "4".
            countView.setText(String.valueOf(rows.size()));
        }

        if (rows.isEmpty()) {
            TextView empty = text(c, "No players have joined yet", 12, "#68686D");
            empty.setPadding(0, dp(c, 8), 0, dp(c, 4));
            list.addView(empty);
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(c, 4), dp(c, 12), 0, dp(c, 12));

            // Number (dark), fixed width so names line up.
            TextView num = text(c, (i + 1) + ".", 15, "#1C1C1E");
            num.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.addView(num, new LinearLayout.LayoutParams(dp(c, 34),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Player name only.
            LinearLayout col = new LinearLayout(c);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            colLp.setMarginStart(dp(c, 6));
            col.addView(text(c, r.name.isEmpty() ? "Player" : r.name, 15, "#1C1C1E"));
            row.addView(col, colLp);

            list.addView(row);

            // Thin divider between players, not after the last one.
            if (i < rows.size() - 1) {
                View div = new View(c);
                div.setBackgroundColor(0x1F000000);
                list.addView(div, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    /** A single-line, ellipsised, non-bold text label. */
    private static TextView text(Context c, String s, int sp, String color) {
        return text(c, s, sp, color, false);
    }

    private static TextView text(Context c, String s, int sp, String color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.parseColor(color));
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
        }
        return t;
    }

    private static int dp(Context c, int v) {
        // Converts dp to pixels, rounded to the nearest pixel. At density 2.75, dp(c, 34) is
        // round(93.5) = 94 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    private static String str(Object o) {
        // Null becomes "" and any other value is stringified and trimmed, so callers can test
        // isEmpty() without null checks.
        return o == null ? "" : String.valueOf(o).trim();
    }

    /**
     * Numbers are truncated by intValue() (3.9 becomes 3). Strings are trimmed and parsed (" 12 "
     * becomes 12). Anything else, or a parse failure, gives def.
     */
    private static int toInt(Object o, int def) {
        if (o == null) {
            return def;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * One rendered line: the sort key and display text gathered from either a player entry or a
     * solo slot.
     */
    private static final class Row {
        int slot;
        String name;
        String gameUid;
    }
}
