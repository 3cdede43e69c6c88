/*
 * Builds Android views entirely in code for status screens, sharing one colour palette, and
 * assembles them into a floating update dialog. The small helpers (dp conversion, rounded
 * backgrounds, styled text, buttons, pills, badges) are stateless and return fresh views.
 * showUpdateDialog combines them with fields read from an AppStatus.State: a gradient header, an
 * optional version comparison row, an optional capped scrolling list of highlights, and action
 * buttons whose set depends on the force flag. The dialog is configured, shown with a short
 * fade-and-scale entrance, and returned to the caller.
 */
package com.talnebex.tournament.util;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnebex.tournament.R;

/**
 * Reusable builders for the status-screen visual language, including the floating
 * Update dialog. Plain view composition.
 */
public final class StatusUi {

    /**
     * Only static members are used, so a private constructor blocks instantiation.
     */
    private StatusUi() {}

    /** Brand tokens, kept in one place so the whole status layer shares a palette. */
    public static final int CANVAS  = 0xFFF6F7FB;
    public static final int INK     = 0xFF111827;
    public static final int MUTED   = 0xFF6B7280;
    public static final int LINE    = 0xFFE5E7EB;
    public static final int BLUE    = 0xFF2563EB;
    public static final int BLUE_TINT = 0xFFEFF6FF;
    public static final int AMBER   = 0xFFD97706;
    public static final int AMBER_TINT = 0xFFFFF7E6;

    /**
     * Multiplies by the screen density and rounds to whole pixels; at density 2.75, 10 dp gives
     * 27.5, which rounds to 28 px.
     */
    public static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Radius is given in dp and converted here; a strokeColor of 0 means no border, so fully
     * transparent black can never be drawn as a stroke.
     */
    public static GradientDrawable box(int fill, int radiusDp, int strokeColor, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radiusDp));
        if (strokeColor != 0) g.setStroke(dp(c, 1), strokeColor);
        return g;
    }

    /**
     * setTextSize(float) interprets the value as sp, and the null typeface keeps the default
     * family while applying the bold style.
     */
    public static TextView text(Context c, CharSequence t, int sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(null, Typeface.BOLD);
        return v;
    }

    /** A soft tinted disc behind a small line icon — the recurring visual motif. */
    public static View badge(Context c, int iconRes, int accent, int tint, int sizeDp) {
        // The outer tinted ring gets LinearLayout.LayoutParams at the end, so its sizeDp square
        // only takes effect when the parent is a LinearLayout.
        FrameLayout outer = new FrameLayout(c);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(tint);
        outer.setBackground(ring);
        // The inner disc is 68% of the outer size, rounded to whole dp; sizeDp 50 gives inner 34.
        int inner = Math.round(sizeDp * 0.68f);

        FrameLayout disc = new FrameLayout(c);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(accent);
        disc.setBackground(d);
        ImageView icon = new ImageView(c);
        icon.setImageResource(iconRes);
        // Icon padding is 24% of the inner diameter in dp before conversion; inner 34 gives
        // round(8.16) = 8 dp on each side.
        int pad = dp(c, Math.round(inner * 0.24f));
        icon.setPadding(pad, pad, pad, pad);
        disc.addView(icon, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(dp(c, inner), dp(c, inner), Gravity.CENTER);
        outer.addView(disc, dl);
        outer.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return outer;
    }

    /** Full-width button with press ripple. */
    public static TextView button(Context c, String label, int fill, int textColor, int stroke) {
        // The fixed 50 dp height is stored as LinearLayout.LayoutParams, which showUpdateDialog
        // casts and adjusts, so those params must stay that type.
        TextView b = text(c, label, 15, textColor, true);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setFocusable(true);
        GradientDrawable bg = box(fill, 10, stroke, c);
        // With no mask layer, the ripple is masked by the rounded background and stays inside its
        // corners.
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22000000), bg, null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, 50));
        b.setLayoutParams(lp);
        return b;
    }

    /** A small status pill. */
    public static TextView pill(Context c, String label, int color, int tint) {
        // A 20 dp radius on a short padded label makes fully rounded ends.
        TextView p = text(c, label, 12, color, true);
        p.setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4));
        p.setBackground(box(tint, 20, 0, c));
        return p;
    }

    /**
     * The floating Update dialog: a card with a gradient hero (halo motif),
     * a "from → to" version change, a highlights list, and a filled Update button.
     */
    public static Dialog showUpdateDialog(Activity a, AppStatus.State s, String link) {
        // A forced update cannot be dismissed by the back key, has no "Maybe later" button and
        // shows an explanatory note instead.
        boolean force = s.uForce;
        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(!force);
        // Touching outside never closes the dialog, even when the update is optional; only the
        // back key or the later button can.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = box(0xFFFFFFFF, 26, 0, a);
        card.setBackground(cardBg);
        // Clipping to the rounded background's outline keeps child content inside the card's 26 dp
        // corners.
        card.setClipToOutline(true);

        // Hero: gradient band with a glowing halo disc and the update title.
        LinearLayout hero = new LinearLayout(a);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(dp(a, 20), dp(a, 28), dp(a, 20), dp(a, 24));
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF3B82F6, 0xFF1D4ED8});
        // The radii come in top-left, top-right, bottom-right, bottom-left pairs, so only the top
        // corners are rounded and the header's bottom edge meets the body square.
        heroBg.setCornerRadii(new float[]{dp(a, 26), dp(a, 26), dp(a, 26), dp(a, 26), 0, 0, 0, 0});
        hero.setBackground(heroBg);

        FrameLayout halo = new FrameLayout(a);
        GradientDrawable haloBg = new GradientDrawable();
        haloBg.setShape(GradientDrawable.OVAL);
        haloBg.setColor(0x26FFFFFF);
        halo.setBackground(haloBg);
        FrameLayout disc = new FrameLayout(a);
        GradientDrawable discBg = new GradientDrawable();
        discBg.setShape(GradientDrawable.OVAL);
        discBg.setColor(0xFFFFFFFF);
        disc.setBackground(discBg);
        // Elevation lifts the white disc above the translucent halo so it casts a shadow.
        disc.setElevation(dp(a, 6));
        ImageView icon = new ImageView(a);
        icon.setImageResource(R.drawable.ic_status_update);
        icon.setColorFilter(BLUE);
        int ip = dp(a, 15);
        icon.setPadding(ip, ip, ip, ip);
        disc.addView(icon, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A 62 dp disc centred in the 88 dp halo leaves a 13 dp translucent ring around it.
        halo.addView(disc, new FrameLayout.LayoutParams(dp(a, 62), dp(a, 62), Gravity.CENTER));
        hero.addView(halo, new LinearLayout.LayoutParams(dp(a, 88), dp(a, 88)));

        TextView pill = text(a, force ? "REQUIRED UPDATE" : "NEW UPDATE", 11, 0xFFFFFFFF, true);
        pill.setLetterSpacing(0.12f);
        pill.setPadding(dp(a, 12), dp(a, 5), dp(a, 12), dp(a, 5));
        pill.setBackground(box(0x33FFFFFF, 20, 0, a));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        pl.topMargin = dp(a, 16);
        hero.addView(pill, pl);

        // uTitle must be non-null; an empty title falls back to the generic heading.
        TextView title = text(a, s.uTitle.isEmpty() ? "A new version is ready" : s.uTitle, 21, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(a, 10), 0, 0);
        hero.addView(title);
        card.addView(hero);

        // Body
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(a, 22), dp(a, 18), dp(a, 22), dp(a, 18));
        card.addView(body);

        // Version change
        String installed = AppStatus.installedName(a);
        // The row appears when either version name is known; each box gets weight 1 with zero
        // width so the boxes share the row equally, and the arrow appears only when both are
        // present.
        if (!installed.isEmpty() || !s.uName.isEmpty()) {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            if (!installed.isEmpty()) row.addView(versionBox(a, "YOUR VERSION", installed, false),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            if (!installed.isEmpty() && !s.uName.isEmpty()) {
                TextView arrow = text(a, "➜", 18, BLUE, true);
                arrow.setPadding(dp(a, 10), 0, dp(a, 10), 0);
                row.addView(arrow);
            }
            if (!s.uName.isEmpty()) row.addView(versionBox(a, "LATEST", s.uName, true),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            body.addView(row);
        }

        // Highlights (scrollable so a long list never overflows)
        if (!s.uDesc.isEmpty()) {
            TextView label = text(a, "WHAT'S NEW", 11, MUTED, true);
            label.setLetterSpacing(0.1f);
            label.setPadding(0, dp(a, 18), 0, dp(a, 8));
            body.addView(label);
            // The custom onMeasure forces an AT_MOST limit of this height, so a short list wraps
            // its content while a long one scrolls within 170 dp.
            int maxPx = dp(a, 170);
            ScrollView sv = new ScrollView(a) {
                @Override
                protected void onMeasure(int w, int h) {
                    // Cap the scrollable area; the rest of the dialog wraps its content.
                    super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.AT_MOST));
                }
            };
            sv.setVerticalScrollBarEnabled(false);
            LinearLayout list = new LinearLayout(a);
            list.setOrientation(LinearLayout.VERTICAL);
            // Splits on LF or CRLF; leading bullet characters and spaces are stripped, so "  •
            // Faster loading" becomes "Faster loading", and blank lines are skipped.
            for (String raw : s.uDesc.split("\\r?\\n")) {
                String line = raw.trim().replaceFirst("^[-•*·]+\\s*", "");
                if (line.isEmpty()) continue;
                LinearLayout item = new LinearLayout(a);
                item.setOrientation(LinearLayout.HORIZONTAL);
                View dot = new View(a);
                GradientDrawable dg = new GradientDrawable();
                dg.setShape(GradientDrawable.OVAL);
                dg.setColor(BLUE);
                dot.setBackground(dg);
                LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(dp(a, 7), dp(a, 7));
                // The 7 dp top margin moves the dot down to sit beside the first text line rather
                // than at its top edge.
                dl.topMargin = dp(a, 7);
                dl.rightMargin = dp(a, 10);
                item.addView(dot, dl);
                TextView t = text(a, line, 14, 0xFF374151, false);
                t.setLineSpacing(0, 1.2f);
                item.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                il.bottomMargin = dp(a, 7);
                list.addView(item, il);
            }
            sv.addView(list);
            body.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        // Actions
        TextView update = button(a, "Update now", BLUE, 0xFFFFFFFF, 0);
        update.setTextSize(16f);
        update.setElevation(dp(a, 3));
        // The cast depends on button() having installed LinearLayout.LayoutParams; the height is
        // raised from 50 to 54 dp here.
        LinearLayout.LayoutParams ul = (LinearLayout.LayoutParams) update.getLayoutParams();
        ul.height = dp(a, 54);
        ul.topMargin = dp(a, 20);
        // The click only opens the link and does not dismiss the dialog, so a forced dialog stays
        // in place when the user returns.
        update.setOnClickListener(v -> AppStatus.openLink(a, link));
        body.addView(update);

        if (!force) {
            TextView later = button(a, "Maybe later", 0x00000000, MUTED, 0);
            ((LinearLayout.LayoutParams) later.getLayoutParams()).topMargin = dp(a, 6);
            // Captured by the lambda, so the dialog must be created before this listener is
            // attached, which it is.
            later.setOnClickListener(v -> dialog.dismiss());
            body.addView(later);
        } else {
            TextView note = text(a, "This update is required to keep using the app.", 12, MUTED, false);
            note.setGravity(Gravity.CENTER);
            note.setPadding(0, dp(a, 12), 0, 0);
            body.addView(note);
        }

        // The content is set before the window is configured, and the window layout below applies
        // to the whole card.
        dialog.setContentView(card);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background lets the card's rounded corners show instead of the
            // default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Width is the screen width minus 36 dp, capped at 400 dp; at 1080 px wide and density
            // 3 that is min(972, 1200) = 972 px.
            int width = Math.min(a.getResources().getDisplayMetrics().widthPixels - dp(a, 36), dp(a, 400));
            w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.CENTER);
            w.setDimAmount(0.65f);
        }
        // Gentle entrance so the dialog feels alive rather than popped on screen.
        card.setAlpha(0f);
        // The card starts invisible and at 92% scale so the animation after show() can grow it to
        // full size.
        card.setScaleX(0.92f);
        card.setScaleY(0.92f);
        // If show() throws, for example because the activity can no longer host a window, the
        // animation is skipped and the unshown dialog is still returned.
        try {
            dialog.show();
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start();
        } catch (RuntimeException ignored) {
            // Ignored if the activity can no longer show the dialog.
        }
        return dialog;
    }

    /**
     * The highlighted variant uses a blue fill, border and text for the latest version; the plain
     * variant is grey with no border.
     */
    private static View versionBox(Context c, String label, String value, boolean highlight) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 8), dp(c, 10), dp(c, 8), dp(c, 10));
        b.setBackground(box(highlight ? BLUE_TINT : 0xFFF3F4F6, 12,
                highlight ? 0xFFBFDBFE : 0, c));
        TextView l = text(c, label, 10, highlight ? BLUE : MUTED, true);
        l.setLetterSpacing(0.1f);
        b.addView(l);
        TextView v = text(c, value, 16, highlight ? BLUE : INK, true);
        v.setPadding(0, dp(c, 2), 0, 0);
        b.addView(v);
        return b;
    }
}
