/*
 * Read-only view of one legacy match, opened from Results & Coins with the Match extra "match":
 * its name, tournament title, round, map, mode, time, slots, status, room id and password, and
 * delay reason, on RoleAdminActivity's dark admin page. A blank value shows as "—" and an unset
 * time as "Not set".
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnebex.tournament.model.Match;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MatchAdminCenterActivity extends BaseActivity {
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Match match = (Match) getIntent().getSerializableExtra("match");
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF0A0405);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(20), dp(22), dp(20), dp(16));
        header.setBackgroundColor(0xFF1D090D);
        header.addView(text(shown(match.getName()), 26, Color.WHITE, true));
        header.addView(text("Legacy match", 14, 0xFFFF4757, true));
        page.addView(header);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(14), dp(16), dp(30));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
        String time = match.getScheduledAt() <= 0 ? "Not set"
                : new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(match.getScheduledAt()));
        addCard("Match", "Tournament: " + shown(match.getTournamentTitle()) + "\nRound: " + match.getRound()
                + "\nMap: " + shown(match.getMap()) + "\nMode: " + shown(match.getMode()) + "\nTime: " + time
                + "\nSlots: " + match.getMaxSlots() + "\nStatus: " + shown(match.getStatus()));
        addCard("Room", "Room ID: " + shown(match.getRoomId()) + "\nPassword: " + shown(match.getRoomPassword()));
        addCard("Delay", "Reason: " + shown(match.getDelayReason()));
    }

    private String shown(String value) { return value == null || value.trim().isEmpty() ? "—" : value; }

    private void addCard(String title, String body) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(0xFF140709);
        card.setStrokeColor(0xFF2E1016);
        card.setStrokeWidth(dp(1));
        card.setRadius(dp(14));
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(14), dp(12), dp(14), dp(12));
        inner.addView(text(title, 16, Color.WHITE, true));
        TextView lines = text(body, 13, 0xFF9C909A, false);
        lines.setPadding(0, dp(7), 0, 0);
        inner.addView(lines);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(10);
        card.addView(inner); content.addView(card, p);
    }

    private TextView text(String value, int size, int color, boolean bold) { TextView v = new TextView(this); v.setText(value); v.setTextSize(size); v.setTextColor(color); v.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL); return v; }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
