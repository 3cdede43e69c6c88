/*
 * Draws a single line of text that scrolls left to right continuously, without using TextView's
 * own marquee, because onDraw never calls super. Each frame moves the text by elapsed time times
 * speed and schedules the next frame. The position is reset whenever the text changes.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single-line text view that draws its own ticker: the text continuously
 * scrolls from left to right in every language, wrapping around with a gap.
 *
 * <p>Use it in a layout as {@code <com.talnebex.tournament.util.LtrMarqueeTextView .../>}
 * or as {@code new LtrMarqueeTextView(context)} in Java.
 */
public class LtrMarqueeTextView extends TextView {

    /**
     * Speed and gap are given in dp and converted to pixels once in the constructor, so the scroll
     * looks the same on screens of different density.
     */
    private static final float SPEED_DP_PER_SEC = 55f;
    private static final float GAP_DP = 24f;           // gap between repeats

    private final float speedPx;
    private final float gapPx;

    /**
     * A text change sets offset back to NaN. The next onDraw turns that into −textWidth, so the
     * text enters from just past the left edge.
     */
    private float offset = Float.NaN; // px from the left padding edge; NaN = not started
    /**
     * Zero means there is no previous frame; the next onDraw then treats the elapsed time as 0
     * instead of measuring from a stale timestamp.
     */
    private long lastFrame = 0L;

    public LtrMarqueeTextView(Context context) {
        this(context, null);
    }

    public LtrMarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LtrMarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float d = context.getResources().getDisplayMetrics().density;
        speedPx = SPEED_DP_PER_SEC * d;
        gapPx = GAP_DP * d;
        // Forced single line because onDraw draws one baseline only, and wrapped lines would not
        // be shown.
        setSingleLine(true);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        offset = Float.NaN; // restart from off-screen
        lastFrame = 0L;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resetting the timestamp avoids a jump for the time spent detached, and the post restarts
        // the frame loop.
        lastFrame = 0L;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence cs = getText();
        // Returns without posting another frame, so the animation stops until something redraws
        // the view.
        if (cs == null || cs.length() == 0) return;
        String text = cs.toString();

        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();
        final float avail = right - left;
        // With no horizontal room (for example before layout, when width is 0) nothing is drawn
        // and the loop also stops.
        if (avail <= 0) return;

        final TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        final float textW = paint.measureText(text);

        // Start just off-screen on the left, then move right.
        if (Float.isNaN(offset)) offset = -textW;

        final long now = SystemClock.uptimeMillis();
        if (lastFrame == 0L) lastFrame = now;
        // Capped at 50 ms. At density 2 the speed is 110 px/s, so one frame after a long pause
        // moves at most 5.5 px.
        long dt = Math.min(now - lastFrame, 50L); // clamp after a stall
        lastFrame = now;

        // Advance, and wrap back to the left once the text has left the right edge.
        offset += speedPx * dt / 1000f;
        // Wraps once the left edge of the text passes the right edge plus the gap. It restarts at
        // −textWidth − gap, so the next pass enters after a gap.
        if (offset > gapPx + avail) {
            offset = -textW - gapPx;
        }

        canvas.save();
        // The clip keeps the text out of the padding areas while it is partly outside the
        // available width.
        canvas.clipRect(left, 0, right, getHeight());
        canvas.drawText(text, left + offset, getBaseline(), paint);
        canvas.restore();

        // Keep animating.
        postInvalidateOnAnimation();
    }
}
