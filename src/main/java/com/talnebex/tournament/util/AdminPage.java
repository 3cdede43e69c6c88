/*
 * The frame the admin screens opened from Results & Coins share, in RoleAdminActivity's dark look:
 * a header with a title and a red subtitle over a scrolling column, and the cards and texts that
 * fill that column.
 */
package com.talnebex.tournament.util;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

public final class AdminPage {

    private AdminPage() {}

    /** Sets the activity's content with title and subtitle in the header; returns the column below. */
    public static LinearLayout open(Activity a, TextView title, String subtitle) {
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF0A0405);
        LinearLayout header = new LinearLayout(a);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(StatusUi.dp(a, 20), StatusUi.dp(a, 22), StatusUi.dp(a, 20), StatusUi.dp(a, 16));
        header.setBackgroundColor(0xFF1D090D);
        header.addView(title);
        header.addView(text(a, subtitle, 14, 0xFFFF4757, true));
        page.addView(header);
        ScrollView scroll = new ScrollView(a);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(StatusUi.dp(a, 16), StatusUi.dp(a, 14), StatusUi.dp(a, 16), StatusUi.dp(a, 30));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        a.setContentView(page);
        return content;
    }

    /** Adds a card with a bold title over muted lines to the column. */
    public static void card(LinearLayout content, String title, String body) {
        Context c = content.getContext();
        MaterialCardView card = new MaterialCardView(c);
        card.setCardBackgroundColor(0xFF140709);
        card.setStrokeColor(0xFF2E1016);
        card.setStrokeWidth(StatusUi.dp(c, 1));
        card.setRadius(StatusUi.dp(c, 14));
        LinearLayout inner = new LinearLayout(c);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(StatusUi.dp(c, 14), StatusUi.dp(c, 12), StatusUi.dp(c, 14), StatusUi.dp(c, 12));
        inner.addView(text(c, title, 16, Color.WHITE, true));
        inner.addView(text(c, body, 13, 0xFF9C909A, false), params(c, 7));
        card.addView(inner);
        content.addView(card, params(c, 10));
    }

    public static TextView text(Context c, String value, int size, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(color);
        v.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        return v;
    }

    /** Full width, content height, with a top margin in dp. */
    public static LinearLayout.LayoutParams params(Context c, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = StatusUi.dp(c, top);
        return p;
    }
}
