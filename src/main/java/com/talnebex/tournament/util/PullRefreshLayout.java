/*
 * Wraps a single scrolling child and turns a downward drag, begun while that child is at its top,
 * into a rubber-band offset with a spinner revealed above it. onInterceptTouchEvent decides when
 * to claim the gesture, onTouchEvent maps finger travel to the offset, and applyPull moves the
 * child and fades the spinner. A release past the trigger distance enters the refreshing state and
 * notifies the listener. The owner must later call setRefreshing(false), and every offset change
 * after release goes through the one settle animator.
 */
package com.talnebex.tournament.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A lightweight, dependency-free pull-to-refresh container.
 *
 * <p>Drop it around ONE scrolling child and call
 * {@link #setRefreshing(boolean)} when the refresh is done. The user sees the
 * child glide down behind a spinner while it's held; on release past the
 * trigger distance a {@link OnRefreshListener} callback fires, and
 * {@code setRefreshing(false)} settles it back. No arrow glyph, no chrome —
 * the spinner only appears while actually pulling or refreshing.</p>
 */
public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Called once per gesture that ends past the trigger distance; it may be null, and the
     * refreshing state is still entered in that case.
     */
    private OnRefreshListener listener;
    private final ProgressBar spinner;
    /**
     * Minimum finger travel, in pixels, before a move counts as a drag rather than a tap.
     */
    private final int touchSlop;
    private final float triggerPx;
    private final float holdPx;
    private final float maxPx;

    /**
     * True from a committed pull or setRefreshing(true) until setRefreshing(false); while it is
     * set, touches pass straight to the child.
     */
    private boolean refreshing;
    /**
     * Set once a move passes the slop vertically; only then does onTouchEvent act.
     */
    private boolean dragging;
    private float downX;
    private float downY;
    private float pull;            // current content offset, px
    /**
     * The single running settle animation; starting a new one cancels it, so two animators never
     * write pull at once.
     */
    private ValueAnimator settle;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All distances below scale with density: at density 3 the trigger is 216px, the hold
        // 168px and the ceiling 420px.
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerPx = 72f * density;   // pull this far to commit a refresh
        holdPx = 56f * density;      // spinner parks this far down while refreshing
        maxPx = 140f * density;      // hard rubber-band ceiling

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(INVISIBLE);
        LayoutParams lp = new LayoutParams(
                (int) (30 * density), (int) (30 * density));
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.topMargin = (int) (12 * density);
        // Inserted at index 0 so the spinner is drawn beneath the content child, which slides down
        // to reveal it.
        addView(spinner, 0, lp);
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        listener = l;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Starts/stops the refresh state and the settle animation. */
    public void setRefreshing(boolean value) {
        // Repeated calls are ignored, so calling setRefreshing(true) from onRefresh after a
        // committed pull, when the flag is already set, does nothing.
        if (refreshing == value) return;
        refreshing = value;
        if (value) {
            spinner.setVisibility(VISIBLE);
            animateTo(holdPx);
        } else {
            // Settles back to 0; applyPull hides the spinner once the offset reaches 0, because
            // refreshing is already false by then.
            animateTo(0f);
        }
    }

    /**
     * Returns null when only the spinner is present, and callers then skip moving anything.
     */
    private View content() {
        // First non-spinner child; we move only the content, never the spinner.
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c != spinner) return c;
        }
        return null;
    }

    /**
     * Only a visible child that cannot scroll further up may be pulled, so a drag in the middle of
     * a list scrolls it normally.
     */
    private boolean canPull() {
        View c = content();
        return c != null && c.getVisibility() == VISIBLE
                && !c.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, or when the child is not at its top, every event goes to the children
        // untouched.
        if (!isEnabled() || refreshing || !canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                float dx = Math.abs(ev.getX() - downX);
                // Downward, clearly vertical pull at the top: take over the
                // gesture so children (scroll/buttons) never see it.
                if (dy > touchSlop && dy > dx) {
                    dragging = true;
                    // A new pull stops a spring-back still running, so only the finger moves the
                    // content.
                    if (settle != null) settle.cancel();
                    // Re-anchor so rubber-banding starts from zero, not from
                    // the slop distance.
                    downY = ev.getY() - touchSlop;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        // Returning true claims the rest of the gesture: children receive a cancel, and later
        // events arrive in onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a claimed drag this view handles nothing itself and leaves the event unconsumed.
        if (!dragging) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float raw = ev.getY() - downY;
                // Rubber band: half-speed with a hard ceiling so the list
                // physically stretches, then springs back.
                pull = Math.max(0f, Math.min(maxPx, raw * 0.5f));
                // At density 3, 300px of finger travel gives a 150px offset; any travel beyond
                // 840px stays at the 420px ceiling.
                applyPull(pull);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only a real lift can commit, and a cancel always springs back. At density 3, a
                // 250px pull reaches the 216px trigger and refreshes, while a 150px pull returns
                // to 0.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && pull >= triggerPx) {
                    // Set directly rather than through setRefreshing, so the listener fires here
                    // exactly once; the spinner stays shown because the offset remains above 0
                    // while parked at holdPx.
                    refreshing = true;
                    animateTo(holdPx);
                    if (listener != null) listener.onRefresh();
                } else {
                    animateTo(0f);
                }
                return true;
            default:
                return true;
        }
    }

    private void applyPull(float value) {
        pull = value;
        View c = content();
        if (c != null) {
            c.setTranslationY(value);
        }
        if (value > 0f) {
            spinner.setVisibility(VISIBLE);
            // Fades in with distance: half the trigger distance gives alpha 0.5, and from the
            // trigger onward the spinner is fully opaque.
            spinner.setAlpha(Math.min(1f, value / triggerPx));
        } else if (!refreshing) {
            spinner.setVisibility(INVISIBLE);
        }
    }

    private void animateTo(float target) {
        if (settle != null) settle.cancel();
        // Starts from the current offset, so a settle that interrupts another one continues
        // smoothly from wherever the content is.
        settle = ValueAnimator.ofFloat(pull, target);
        settle.setDuration(200);
        settle.setInterpolator(new DecelerateInterpolator());
        settle.addUpdateListener(a -> applyPull((float) a.getAnimatedValue()));
        settle.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer moves the child after detach.
        if (settle != null) settle.cancel();
        super.onDetachedFromWindow();
    }
}
