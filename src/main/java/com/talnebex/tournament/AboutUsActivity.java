/*
 * Shows the About Us screen with built-in texts, wires its back, support and social buttons, and
 * then replaces those texts with admin-edited versions where any exist. The Telegram, YouTube and
 * Instagram buttons pass a config key and a display name to SupportLinks, which opens the
 * configured link. After the layout is set up, applyAdminText reads the "about" node of the app
 * content once. For every key in FIELDS that has a non-blank string there, it puts that string
 * into the TextView named "about_" plus the key.
 */
package com.talnebex.tournament;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talnebex.tournament.data.FirebaseRepository;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class AboutUsActivity extends BaseActivity {

    /** {key, label, default-text} — every editable text on About Us. */
    public static final String[][] FIELDS = {
            {"hero", "Hero tagline",    "Your Ultimate\nEsports Arena"},
            {"t1",   "Heading 1",       "Premier Esports Platform"},
            {"b1",   "Text 1",
                    "NovaCup is a premier esports platform built for players, bringing organised "
                            + "tournaments, live leaderboards and real cash rewards to every player in the "
                            + "arena."},
            {"t2",   "Heading 2",       "For Every Skill Level"},
            {"b2",   "Text 2",
                    "Join NovaCup to compete in professionally managed tournaments — solo, duo or full "
                            + "squad — and earn real rewards based on your in-game performance. Casual or "
                            + "pro, there's a bracket for you here."},
            {"t3",   "Heading 3",       "Fast & Secure Wallet"},
            {"b3",   "Text 3",
                    "Add cash, join matches and withdraw your winnings instantly. Every transaction is "
                            + "protected end-to-end, so you can focus on the game while we handle the "
                            + "payouts."},
            {"t4",   "Heading 4",       "More Than Just Tournaments"},
            {"b4",   "Text 4",
                    "We're building a community where gamers connect, compete and grow together — "
                            + "match after match, season after season."},
            {"tag",  "Bottom line",     "Play Together. Win Together."},
    };

    /** Resolve the TextView id for a field key (about_hero, about_b3, …). */
    private int viewId(String key) {
        // The id is looked up by name at runtime, so key "b3" resolves to about_b3; when no id has
        // that name the lookup returns 0, no view is found, and the null check in onDataChange
        // skips that field.
        return getResources().getIdentifier("about_" + key, "id", getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        findViewById(R.id.about_back).setOnClickListener(v -> finish());
        findViewById(R.id.about_contact_support)
                .setOnClickListener(v -> SupportLinks.openTelegramSupport(this));
        findViewById(R.id.about_social_telegram)
                .setOnClickListener(v -> SupportLinks.openConfiguredLink(this, "telegramUrl", "Telegram"));
        findViewById(R.id.about_social_youtube)
                .setOnClickListener(v -> SupportLinks.openConfiguredLink(this, "youtubeUrl", "YouTube"));
        findViewById(R.id.about_social_instagram)
                .setOnClickListener(v -> SupportLinks.openConfiguredLink(this, "instagramUrl", "Instagram"));

        // This runs only after the layout and buttons are ready, so the screen is usable with its
        // default texts while the one-time read is pending.
        applyAdminText();
    }

    private void applyAdminText() {
        // Any RuntimeException while building or attaching the query is swallowed, so the screen
        // still shows the layout defaults.
        try {
            FirebaseRepository.appContent().child("about")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The single-value read can finish after the user has left, and
                            // touching views of a closing activity is skipped.
                            if (isFinishing() || isDestroyed()) return;
                            for (String[] f : FIELDS) {
                                String value = snapshot.child(f[0]).getValue(String.class);
                                // A missing, null or whitespace-only value leaves that field's
                                // default text untouched, so clearing a value in the database
                                // brings the built-in text back.
                                if (value == null || value.trim().isEmpty()) continue;
                                TextView tv = findViewById(viewId(f[0]));
                                if (tv != null) tv.setText(value);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // Keep the built-in default text on the screen.
                        }
                    });
        } catch (RuntimeException ignored) {
        }
    }
}
