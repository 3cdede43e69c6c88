/*
 * Shows a full-screen notice to a banned user, built entirely in code, with the ban reason taken
 * from the launching intent. The OK button starts a fresh LoginActivity task, and Back closes the
 * whole task, so neither path returns to the screen that opened this one.
 */
package com.talnebex.tournament;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Full-screen notice for a banned account, showing the reason passed in EXTRA_REASON. */
public class BannedActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate. The launching code must use this same key for the reason
     * to appear.
     */
    public static final String EXTRA_REASON = "banReason";

    private int dp(int v) {
        // Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(24) is 66.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String reason = getIntent().getStringExtra(EXTRA_REASON);
        // A missing, empty or whitespace-only reason falls back to "Violation of app rules", so
        // the reason line is never blank.
        if (reason == null || reason.trim().isEmpty()) reason = "Violation of app rules";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFFFFFFFF);
        int p = dp(24);
        root.setPadding(p, p, p, p);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(22), dp(28), dp(22), dp(22));
        // Builds the card background in code: a light fill, 18dp corners and a 2dp red outline.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFEF2F2);
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(2), 0xFFDC2626);
        card.setBackground(bg);

        TextView icon = new TextView(this);
        icon.setText("\u26D4");
        icon.setTextSize(48);
        icon.setGravity(Gravity.CENTER);
        card.addView(icon);

        TextView title = new TextView(this);
        title.setText("You're banned");
        title.setTextSize(26);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(0xFFDC2626);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(8), 0, dp(10));
        card.addView(title);

        TextView sub = new TextView(this);
        sub.setText("Your account has been banned, so you can't log in. Reason:");
        sub.setTextSize(14);
        sub.setTextColor(0xFF68686D);
        sub.setGravity(Gravity.CENTER);
        card.addView(sub);

        TextView why = new TextView(this);
        why.setText(reason);
        why.setTextSize(17);
        why.setTypeface(null, Typeface.BOLD);
        why.setTextColor(0xFF1C1C1E);
        why.setGravity(Gravity.CENTER);
        why.setPadding(0, dp(12), 0, dp(6));
        card.addView(why);

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(card, cp);

        Button back = new Button(this);
        back.setText("OK");
        back.setAllCaps(true);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task before
        // LoginActivity starts, so Back from login cannot return here. finish() then ends this
        // instance.
        back.setOnClickListener(v -> {
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        bp.topMargin = dp(20);
        root.addView(back, bp);

        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        // Closes the whole task instead of returning to an earlier screen.
        finishAffinity();
    }
}
