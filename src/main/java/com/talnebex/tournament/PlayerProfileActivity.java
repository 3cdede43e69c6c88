/*
 * A player's public profile, opened from search and the leaderboard: photo, name and bio, and a
 * way to report the player.
 */
package com.talnebex.tournament;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.tournament.util.ImageLoader;
import com.talnebex.tournament.util.MatchReports;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

public class PlayerProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = getIntent().getStringExtra("uid");
        String name = getIntent().getStringExtra("name");
        String bio = getIntent().getStringExtra("bio");
        String photo = getIntent().getStringExtra("photo");
        LinearLayout column = Page.open(this, "Player", true);
        ImageView avatar = new ImageView(this);
        int size = StatusUi.dp(this, 96);
        column.addView(avatar, new LinearLayout.LayoutParams(size, size));
        ImageLoader.load(avatar, photo);
        column.addView(StatusUi.text(this, name == null ? "" : name, 20, StatusUi.INK, true));
        column.addView(StatusUi.text(this, bio == null || bio.trim().isEmpty() ? "No bio yet." : bio,
                14, StatusUi.MUTED, false));
        TextView report = StatusUi.button(this, "Report player", 0xFFFFFFFF, StatusUi.INK, StatusUi.LINE);
        ((LinearLayout.LayoutParams) report.getLayoutParams()).topMargin = StatusUi.dp(this, 16);
        report.setOnClickListener(v -> MatchReports.showPlayerReport(this, uid, name));
        column.addView(report);
    }
}
