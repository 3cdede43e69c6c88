/*
 * A player's public profile, opened from search and the leaderboard: photo, name and bio, and a
 * way to report the player. A bio or photo the extras leave empty is read from publicProfiles/{uid}.
 */
package com.talnebex.tournament;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.ImageLoader;
import com.talnebex.tournament.util.MatchReports;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

/**
 * Everything shown comes first from the intent extras, and the stored profile only fills the gaps
 * they leave.
 */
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
        // The extra photo is loaded straight away. When it is blank, the stored photoUrl may
        // replace it once the read returns.
        ImageLoader.load(avatar, photo);
        column.addView(StatusUi.text(this, name == null ? "" : name, 20, StatusUi.INK, true));
        // The TextView is kept in a variable so the later read can swap in the stored bio.
        TextView about = StatusUi.text(this, blank(bio) ? "No bio yet." : bio, 14, StatusUi.MUTED, false);
        column.addView(about);
        // The stored profile is read only when a uid is known and the bio or the photo is blank.
        // With both present, nothing is read.
        if (uid != null && (blank(bio) || blank(photo))) {
            FirebaseRepository.publicProfiles().child(uid).get().addOnSuccessListener(profile -> {
                String savedBio = profile.child("bio").getValue(String.class);
                String savedPhoto = profile.child("photoUrl").getValue(String.class);
                // The checks use the extra values captured before the read, so a stored value
                // never overwrites a bio or photo that the extras supplied.
                if (blank(bio) && !blank(savedBio)) about.setText(savedBio);
                if (blank(photo) && !blank(savedPhoto)) ImageLoader.load(avatar, savedPhoto);
            });
        }
        TextView report = StatusUi.button(this, "Report player", 0xFFFFFFFF, StatusUi.INK, StatusUi.LINE);
        ((LinearLayout.LayoutParams) report.getLayoutParams()).topMargin = StatusUi.dp(this, 16);
        // The uid and name from the extras go to the report dialog as they are, including a null
        // uid.
        report.setOnClickListener(v -> MatchReports.showPlayerReport(this, uid, name));
        column.addView(report);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
