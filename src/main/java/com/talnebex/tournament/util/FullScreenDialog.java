/*
 * Builds a full-screen, Material-light dialog with a toolbar, a scrolling body and a pinned bottom
 * action bar, configured through the nested Builder. Builder only stores labels, listeners and
 * content until create(), which constructs the dialog and runs build() at once, so every view and
 * the positive, negative and neutral button fields exist before show(). Each button's click
 * handler calls its stored listener, if there is one, and then dismisses. form() depends on this
 * order: it swaps the positive handler after create() so that tapping it no longer dismisses.
 */
package com.talnebex.tournament.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Full-screen dialog with a toolbar, a scrollable body and a bottom action
 * bar, built through an API shaped like Android's AlertDialog.Builder.
 * Registered click listeners are dispatched when a button is tapped; the
 * dialog then dismisses itself.
 */
public class FullScreenDialog extends Dialog {

    private static final int INK      = 0xFF1C1C1E;
    private static final int MUTED    = 0xFF68686D;
    private static final int STROKE   = 0xFFE5E3DE;
    private static final int PAGE_BG  = 0xFFF6F5F2;
    private static final int GREEN    = 0xFF059669;
    private static final int RED      = 0xFFDC2626;
    private static final int BLUE     = 0xFF2563EB;

    private final Context ctx;
    private Button positive, negative, neutral;

    /**
     * Private so that instances come only from Builder.create(), which always calls build() before
     * returning. The light, no-action-bar Material theme gives the window no framework title bar,
     * so the custom toolbar is the only header.
     */
    private FullScreenDialog(Context ctx) {
        super(ctx, android.R.style.Theme_Material_Light_NoActionBar);
        this.ctx = ctx;
    }

    /**
     * Runs on every start, after build() has set the content view, so the dialog's text views
     * already exist when the window is handed to FancyText.
     */
    @Override protected void onStart() {
        super.onStart();

        // Apply FancyText styling to the text views inside this dialog.
        FancyText.attach(getWindow());
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.75, dp(14) gives 38.5,
     * which rounds to 39.
     */
    private int dp(float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Any value other than BUTTON_POSITIVE or BUTTON_NEGATIVE returns the neutral field, and a
     * button that build() never created comes back null. When no labels were supplied, the
     * automatic CLOSE button is stored in neutral.
     */
    public Button getButton(int which) {
        if (which == BUTTON_POSITIVE) return positive;
        if (which == BUTTON_NEGATIVE) return negative;
        return neutral;
    }

    /* ---------- dangerous-action detector ----------------------- */

    private static boolean isDestructive(CharSequence t) {
        if (t == null) return false;
        // Upper-cases with the English locale so that case conversion does not change with the
        // device language, then does plain substring checks; for example, "Delete team" becomes
        // "DELETE TEAM" and matches, so the button is tinted RED.
        String s = t.toString().toUpperCase(java.util.Locale.ENGLISH);
        return s.contains("DELETE") || s.contains("REMOVE") || s.contains("BAN")
            || s.contains("REJECT") || s.contains("REVOKE") || s.contains("RESET")
            || s.contains("CANCEL MATCH") || s.contains("CLEAR");
    }

    /* ---------- styling helpers --------------------------------- */

    private GradientDrawable round(int fill, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        // A stroke is drawn only when its width is positive; passing 0 gives a plain rounded fill.
        if (strokeDp > 0) d.setStroke(dp(strokeDp), strokeColor);
        return d;
    }

    private com.google.android.material.button.MaterialButton makeButton(CharSequence text, int color, boolean filled) {
        com.google.android.material.button.MaterialButton b =
                new com.google.android.material.button.MaterialButton(ctx);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        // Zeroing MaterialButton's default vertical insets makes the drawn background fill the
        // whole 50dp height set by the callers' layout params.
        b.setInsetTop(0);
        b.setInsetBottom(0);
        b.setElevation(0f);
        b.setCornerRadius(dp(14));
        // A filled button has white text on a colour fill, and its stroke matches the fill with
        // zero width. An outlined button has a white fill with coloured text and a 1dp stroke; for
        // the MUTED (negative or CLOSE) colour, that stroke uses the lighter STROKE colour
        // instead.
        int textColour = filled ? 0xFFFFFFFF : color;
        int fillColour = filled ? color : 0xFFFFFFFF;
        int strokeColour = filled ? fillColour : (color == MUTED ? STROKE : color);
        b.setTextColor(textColour);
        b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(fillColour));
        b.setStrokeColor(android.content.res.ColorStateList.valueOf(strokeColour));
        b.setStrokeWidth(filled ? 0 : dp(1));
        return b;
    }

    /* ---------- build ------------------------------------------- */

    private void build(CharSequence title, CharSequence message, View view,
                       CharSequence pos, OnClickListener posL,
                       CharSequence neg, OnClickListener negL,
                       CharSequence neu, OnClickListener neuL) {
        // The vertical root stacks the toolbar, the scroller and the action bar. fitsSystemWindows
        // keeps this content clear of the status and navigation bars in the full-window layout.
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PAGE_BG);
        root.setFitsSystemWindows(true);

        // Toolbar — back arrow + title.
        LinearLayout toolbar = new LinearLayout(ctx);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(0xFFFFFFFF);
        toolbar.setPadding(dp(14), dp(10), dp(14), dp(10));
        toolbar.setElevation(dp(2));

        TextView back = new TextView(ctx);
        back.setText("‹");
        back.setTextSize(28);
        back.setTextColor(INK);
        back.setGravity(Gravity.CENTER);
        back.setBackground(round(0xFFFFFFFF, 20, STROKE, 1));
        // The arrow calls cancel() directly, so it closes the dialog even when the Builder's
        // cancelable flag is false, because that flag governs only the system back key and outside
        // touches.
        back.setOnClickListener(v -> cancel());
        toolbar.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));

        TextView heading = new TextView(ctx);
        heading.setText(title == null || title.length() == 0 ? "" : title);
        heading.setTextColor(INK);
        heading.setTextSize(19);
        heading.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        heading.setMaxLines(2);
        // Zero width with weight 1 lets the title take all the toolbar space left after the 40dp
        // arrow, and it wraps to at most two lines.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tp.setMarginStart(dp(12));
        toolbar.addView(heading, tp);
        root.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Scrollable body — message bubble plus custom view.
        ScrollView scroller = new ScrollView(ctx);
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(16), dp(18), dp(24));

        // A null or empty message adds no bubble, so a form with only a custom view starts at the
        // top of the body.
        if (message != null && message.length() > 0) {
            TextView msg = new TextView(ctx);
            msg.setText(message);
            msg.setTextColor(0xFF3A3A3F);
            msg.setTextSize(15);
            msg.setLineSpacing(dp(4), 1f);
            msg.setBackground(round(0xFFFFFFFF, 16, STROKE, 1));
            msg.setPadding(dp(16), dp(16), dp(16), dp(16));
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap below the message is added only when a custom view follows it.
            if (view != null) mp.bottomMargin = dp(12);
            body.addView(msg, mp);
        }

        if (view != null) {
            // A View may have only one parent, and addView fails on a view that is still attached,
            // so the custom view is detached first; this lets the same view be reused in a new
            // dialog.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            body.addView(view);
        }
        scroller.addView(body, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroller fill exactly the space between the toolbar and
        // the action bar, so the buttons stay pinned and long content scrolls.
        root.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Only null counts as absent; an empty-string label still produces a button.
        boolean hasPos = pos  != null;
        boolean hasNeg = neg  != null;
        boolean hasNeu = neu  != null;

        if (!hasPos && !hasNeg && !hasNeu) {
            // No buttons supplied: show a single CLOSE.
            neutral = makeButton("CLOSE", MUTED, false);
            // The fallback CLOSE button just dismisses, and it has no listener to call.
            neutral.setOnClickListener(v -> dismiss());
            LinearLayout actionBar = new LinearLayout(ctx);
            actionBar.setBackgroundColor(0xFFFFFFFF);
            actionBar.setPadding(dp(16), dp(12), dp(16), dp(14));
            actionBar.addView(neutral, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
            root.addView(actionBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Bottom action bar.
            LinearLayout actionBar = new LinearLayout(ctx);
            actionBar.setOrientation(LinearLayout.VERTICAL);
            actionBar.setBackgroundColor(0xFFFFFFFF);
            actionBar.setPadding(dp(16), dp(12), dp(16), dp(14));
            actionBar.setElevation(dp(6));

            // Neutral button stacks above the negative/positive row.
            if (hasNeu) {
                // The neutral button is always outlined, and its colour is RED or BLUE depending
                // on isDestructive.
                neutral = makeButton(neu, isDestructive(neu) ? RED : BLUE, false);
                // The listener may be null; in either case the dialog dismisses after the click.
                neutral.setOnClickListener(v -> {
                    if (neuL != null) neuL.onClick(FullScreenDialog.this, BUTTON_NEUTRAL);
                    dismiss();
                });
                LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
                np.bottomMargin = dp(10);
                actionBar.addView(neutral, np);
            }

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);

            if (hasNeg) {
                negative = makeButton(neg, MUTED, false);
                negative.setOnClickListener(v -> {
                    if (negL != null) negL.onClick(FullScreenDialog.this, BUTTON_NEGATIVE);
                    dismiss();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, dp(50), 1f);
                // The 10dp gap appears only when a positive button sits to the right.
                if (hasPos) lp.rightMargin = dp(10);
                row.addView(negative, lp);
            }
            if (hasPos) {
                // The positive button is the only filled one, in RED or GREEN. Next to a negative
                // button its weight is 1.4 against 1, so it takes 1.4/2.4, about 58%, of the row
                // width left after the gap.
                positive = makeButton(pos, isDestructive(pos) ? RED : GREEN, true);
                positive.setOnClickListener(v -> {
                    if (posL != null) posL.onClick(FullScreenDialog.this, BUTTON_POSITIVE);
                    dismiss();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, dp(50), hasNeg ? 1.4f : 1f);
                row.addView(positive, lp);
            }
            // With only a neutral button, the row stays empty and is left out, so no blank strip
            // is added under it.
            if (row.getChildCount() > 0) {
                actionBar.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            root.addView(actionBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        setContentView(root);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(PAGE_BG));
            // The window size is set after setContentView so that the dialog spans the whole
            // screen. ADJUST_RESIZE shrinks the window when the keyboard opens; because the
            // scroller holds the weight, the body shrinks and the action bar stays above the
            // keyboard.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.getAttributes().windowAnimations = android.R.style.Animation_Activity;
        }
    }

    /** Convenience for the "form in a dialog" pattern: the form view with
     *  CANCEL and a positive button that runs `onPositive`. The positive
     *  button does not dismiss the dialog; the caller decides. */
    public static FullScreenDialog form(Context ctx, String title, String message,
                                        View form, String positiveLabel,
                                        Runnable onPositive) {
        // Both buttons are first built with null listeners, and the positive one's handler is then
        // replaced, so tapping it runs onPositive without any automatic dismiss. CANCEL keeps the
        // dismissing handler from build().
        FullScreenDialog dlg = new Builder(ctx)
                .setTitle(title).setMessage(message).setView(form)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton(positiveLabel, null)
                .create();
        Button posBtn = dlg.getButton(BUTTON_POSITIVE);
        if (posBtn != null) posBtn.setOnClickListener(v -> onPositive.run());
        return dlg;
    }

    /* ---------- Builder ---------------------------------------- */

    public static class Builder {
        private final Context ctx;
        private CharSequence title, message;
        private View view;
        private boolean cancelable = true;
        private CharSequence posLabel, negLabel, neuLabel;
        private OnClickListener posL, negL, neuL;

        public Builder(Context ctx) { this.ctx = ctx; }

        public Builder setTitle(CharSequence t) { title = t; return this; }
        public Builder setTitle(int res) { title = ctx.getString(res); return this; }
        public Builder setMessage(CharSequence m) { message = m; return this; }
        public Builder setMessage(int res) { message = ctx.getString(res); return this; }
        public Builder setView(View v) { view = v; return this; }
        public Builder setCancelable(boolean c) { cancelable = c; return this; }

        public Builder setPositiveButton(CharSequence label, OnClickListener l) {
            posLabel = label; posL = l; return this;
        }
        public Builder setPositiveButton(int res, OnClickListener l) {
            return setPositiveButton(ctx.getString(res), l);
        }
        public Builder setNegativeButton(CharSequence label, OnClickListener l) {
            negLabel = label; negL = l; return this;
        }
        public Builder setNegativeButton(int res, OnClickListener l) {
            return setNegativeButton(ctx.getString(res), l);
        }
        public Builder setNeutralButton(CharSequence label, OnClickListener l) {
            neuLabel = label; neuL = l; return this;
        }
        public Builder setNeutralButton(int res, OnClickListener l) {
            return setNeutralButton(ctx.getString(res), l);
        }

        /**
         * Cancelable is applied after build(), and only create() builds views, so each call makes
         * a new, independent dialog.
         */
        public FullScreenDialog create() {
            FullScreenDialog d = new FullScreenDialog(ctx);
            d.build(title, message, view,
                    posLabel, posL, negLabel, negL, neuLabel, neuL);
            d.setCancelable(cancelable);
            return d;
        }

        /**
         * Each call creates and shows a fresh dialog; calling it twice opens two dialogs.
         */
        public FullScreenDialog show() {
            FullScreenDialog d = create();
            d.show();
            return d;
        }
    }
}
