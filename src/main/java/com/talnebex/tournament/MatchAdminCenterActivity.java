/*
 * Read-only view of one legacy match, opened from Results & Coins with the Match extra "match":
 * its name, tournament title, round, map, mode, time, slots, status, room id and password, and
 * delay reason, on RoleAdminActivity's dark admin page. A blank value shows as "—" and an unset
 * time as "Not set".
 */
package com.talnebex.tournament;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.talnebex.tournament.model.Match;
import com.talnebex.tournament.util.AdminPage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MatchAdminCenterActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Match match = (Match) getIntent().getSerializableExtra("match");
        LinearLayout content = AdminPage.open(this, AdminPage.text(this, shown(match.getName()), 26, Color.WHITE, true), "Legacy match");
        String time = match.getScheduledAt() <= 0 ? "Not set"
                : new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(match.getScheduledAt()));
        AdminPage.card(content, "Match", "Tournament: " + shown(match.getTournamentTitle()) + "\nRound: " + match.getRound()
                + "\nMap: " + shown(match.getMap()) + "\nMode: " + shown(match.getMode()) + "\nTime: " + time
                + "\nSlots: " + match.getMaxSlots() + "\nStatus: " + shown(match.getStatus()));
        AdminPage.card(content, "Room", "Room ID: " + shown(match.getRoomId()) + "\nPassword: " + shown(match.getRoomPassword()));
        AdminPage.card(content, "Delay", "Reason: " + shown(match.getDelayReason()));
    }

    private String shown(String value) { return value == null || value.trim().isEmpty() ? "—" : value; }
}
