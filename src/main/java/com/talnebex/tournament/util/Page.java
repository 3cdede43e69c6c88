/*
 * The frame the user screens share: a light page with a back link and a title, in the palette of
 * StatusUi, and the column below them that each screen fills; textPage fills it with one text
 * the admin saves under appContent (FAQ, terms, privacy, developer).
 */
package com.talnebex.tournament.util;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnebex.tournament.data.FirebaseRepository;

public final class Page {

    private Page() {}

    /**
     * Sets the activity's content and returns the column under the title; with scrolls the column
     * sits in a ScrollView, otherwise it takes the rest of the screen (for a list).
     */
    public static LinearLayout open(Activity a, String title, boolean scrolls) {
        int pad = StatusUi.dp(a, 16);
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(StatusUi.CANVAS);
        page.setPadding(pad, pad, pad, 0);
        TextView back = StatusUi.text(a, "‹ Back", 14, StatusUi.BLUE, true);
        back.setPadding(0, 0, 0, StatusUi.dp(a, 8));
        back.setOnClickListener(v -> a.onBackPressed());
        page.addView(back);
        page.addView(StatusUi.text(a, title, 22, StatusUi.INK, true));
        LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, StatusUi.dp(a, 12), 0, pad);
        if (scrolls) {
            ScrollView scroll = new ScrollView(a);
            scroll.addView(column);
            page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        } else {
            page.addView(column, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        }
        a.setContentView(page);
        return column;
    }

    /** A titled page showing appContent/{key}/text, or a line saying nothing is saved there. */
    public static void textPage(Activity a, String title, String key) {
        LinearLayout column = open(a, title, true);
        TextView body = StatusUi.text(a, "", 14, StatusUi.INK, false);
        column.addView(body);
        FirebaseRepository.appContent().child(key).child("text").get().addOnSuccessListener(s -> {
            String text = s.getValue() == null ? "" : String.valueOf(s.getValue()).trim();
            body.setTextColor(text.isEmpty() ? StatusUi.MUTED : StatusUi.INK);
            body.setText(text.isEmpty() ? "Nothing has been added to this page yet." : text);
        });
    }

    /** A white card with a bold title over a muted line, as the lists of the user screens show. */
    public static LinearLayout card(android.content.Context c, Object title, Object body) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = StatusUi.dp(c, 12);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(StatusUi.box(0xFFFFFFFF, 12, StatusUi.LINE, c));
        card.addView(StatusUi.text(c, title == null ? "" : String.valueOf(title), 15, StatusUi.INK, true));
        card.addView(StatusUi.text(c, body == null ? "" : String.valueOf(body), 13, StatusUi.MUTED, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = StatusUi.dp(c, 8);
        card.setLayoutParams(lp);
        return card;
    }

    /** A single-line input with a hint, as the forms use. */
    public static android.widget.EditText field(Activity a, String hint, int inputType) {
        android.widget.EditText e = new android.widget.EditText(a);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextColor(StatusUi.INK);
        return e;
    }
}
