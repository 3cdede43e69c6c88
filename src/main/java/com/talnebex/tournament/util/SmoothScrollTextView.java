/*
 * A TextView that handles its own vertical drag and fling scrolling. It uses the touch slop and
 * fling limits from ViewConfiguration, and an OverScroller for the fling. Touch events drive one
 * gesture at a time: ACTION_DOWN stops any fling and claims the stream, ACTION_MOVE becomes a drag
 * once it passes the slop, and ACTION_UP may start a fling that computeScroll advances frame by
 * frame. While dragging, the view tells its parent to stop intercepting until the content reaches
 * a scroll edge, which lets an outer scroller take over. If the text fits, all of this is skipped.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatTextView;

public class SmoothScrollTextView extends AppCompatTextView {
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocity;
    private float downY;
    private float lastY;
    private boolean dragging;

    public SmoothScrollTextView(Context context) {
        this(context, null);
    }

    public SmoothScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SmoothScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        setVerticalScrollBarEnabled(true);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private int maxScroll() {
        // Returns how far the content can scroll, never negative. For example, a range of 1200 and
        // an extent of 400 give 800.
        return Math.max(0, computeVerticalScrollRange() - computeVerticalScrollExtent());
    }

    private void disallowParent(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int max = maxScroll();
        // When the text fits, no tracker is created and the default TextView handling applies.
        if (max <= 0) {
            return super.onTouchEvent(event);
        }
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        // The tracker is created lazily per gesture. Every event is added before the switch, so
        // the DOWN position counts in the velocity.
        velocity.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                // Returning true on DOWN is required to receive the MOVE and UP events that
                // follow.
                downY = lastY = event.getY();
                dragging = false;
                disallowParent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                // Below the slop, MOVE events are consumed without scrolling, and lastY stays at
                // downY. As a result, the first dragging move scrolls by the whole distance since
                // DOWN, slop included.
                if (!dragging) {
                    return true;
                }
                // dy is positive when the finger moves up, which raises scrollY and reveals lower
                // text.
                float dy = lastY - y;
                lastY = y;
                int current = getScrollY();
                // Let the parent take over once this view hits its scroll edge
                boolean canConsume = dy > 0 ? current < max : current > 0;
                disallowParent(canConsume);
                // The result is rounded and clamped to the range 0 to max, so the view never
                // scrolls past either edge. That is also why over-scroll is turned off.
                int next = Math.max(0, Math.min(max, Math.round(current + dy)));
                if (next != current) {
                    scrollTo(0, next);
                    awakenScrollBars();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity is measured in pixels per second and capped at the maximum fling
                // velocity. It is read before the tracker is recycled.
                velocity.computeCurrentVelocity(1000, maxFlingVelocity);
                float speed = velocity.getYVelocity();
                recycleVelocity();
                disallowParent(false);
                if (dragging && Math.abs(speed) > minFlingVelocity) {
                    // The velocity is negated because an upward swipe (negative velocity) must
                    // increase scrollY. The fling is bounded to the range 0 to max on y, with x
                    // fixed at 0.
                    scroller.fling(0, getScrollY(), 0, Math.round(-speed), 0, 0, 0, max);
                    postInvalidateOnAnimation();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                recycleVelocity();
                disallowParent(false);
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public void computeScroll() {
        // Runs while a fling is active and keeps requesting frames until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            awakenScrollBars();
            postInvalidateOnAnimation();
        }
    }

    private void recycleVelocity() {
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any fling and releases the tracker, so no scrolling continues and no tracker is
        // left held after detach.
        scroller.abortAnimation();
        recycleVelocity();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
