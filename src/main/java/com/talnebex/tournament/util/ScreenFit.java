/*
 * Caps the font scale and lowers the density of a Configuration copy so that large system font or
 * display-size settings leave the layout enough room. wrap copies the context's configuration and
 * passes it to adjust. It creates a new configuration context only when adjust reports a change,
 * and otherwise returns the original context.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Keeps the UI usable when the system "Font size" or "Display size" setting
 * is large: the font scale is capped, and when the shortest screen side is
 * narrower than {@link #MIN_WIDTH_DP} the density is lowered so the layout
 * gets about that many dp.
 */
public final class ScreenFit {

    /**
     * Shortest screen side (dp) the layout should get. Narrower screens are
     * given a proportionally lower density.
     */
    public static final int MIN_WIDTH_DP = 360;

    /** Upper bound for the font scale, i.e. at most 15% above stock. */
    public static final float MAX_FONT_SCALE = 1.15f;

    private ScreenFit() {}

    /**
     * Returns a context whose resources use the adjusted Configuration, or
     * {@code base} when nothing needs changing or adjusting fails.
     */
    public static Context wrap(Context base) {
        try {
            Configuration current = base.getResources().getConfiguration();
            // Works on a copy, so the configuration held by the base context's resources is never
            // modified.
            Configuration adjusted = new Configuration(current);
            boolean changed = adjust(adjusted);
            return changed ? base.createConfigurationContext(adjusted) : base;
        } catch (Throwable t) {
            // Fall back to the unmodified context.
            return base;
        }
    }

    /**
     * Clamps {@code cfg.fontScale} and, when the shortest screen side is
     * narrower than {@link #MIN_WIDTH_DP}, lowers {@code densityDpi} (not below
     * 120) and rescales the dp sizes to match the same physical screen.
     *
     * @return true if {@code cfg} was modified.
     */
    public static boolean adjust(Configuration cfg) {
        if (cfg == null) return false;
        boolean changed = false;

        // Font size slider.
        if (cfg.fontScale > MAX_FONT_SCALE) {
            cfg.fontScale = MAX_FONT_SCALE;
            changed = true;
        }

        int density = cfg.densityDpi;
        int widthDp = cfg.screenWidthDp;
        int heightDp = cfg.screenHeightDp;
        // Undefined sizes or density skip the density step, but a capped font scale is still
        // reported as a change.
        if (density <= 0 || widthDp <= 0 || heightDp <= 0) {
            return changed;
        }
        int smallestEdgeDp = Math.min(widthDp, heightDp);
        if (smallestEdgeDp >= MIN_WIDTH_DP) {
            // Wide enough already; leave the density as it is.
            return changed;
        }
        // Scale the density down so the shortest side becomes about MIN_WIDTH_DP.
        float scale = smallestEdgeDp / (float) MIN_WIDTH_DP;
        // Worked example: density 480 with 320 x 640 dp gives a scale of 320 / 360 ≈ 0.889 and a
        // new density of 427. The floor of 120 keeps very small screens from going lower.
        int newDensity = Math.max(120, Math.round(density * scale));
        // Stops when rounding or the 120 floor would leave the density unchanged or raise it.
        if (newDensity >= density) {
            return changed;
        }
        // Keep the logical dp sizes consistent with the same physical
        // width/height.
        cfg.densityDpi = newDensity;
        // Same physical pixels at the new density: 320 dp at 480 becomes round(320 × 480 / 427) =
        // 360 dp, and 640 dp becomes 719 dp.
        cfg.screenWidthDp = Math.round((float) widthDp * density / newDensity);
        cfg.screenHeightDp = Math.round((float) heightDp * density / newDensity);
        // Rescaled only when set, because 0 marks the smallest width as undefined.
        if (cfg.smallestScreenWidthDp > 0) {
            cfg.smallestScreenWidthDp = Math.round(
                    (float) cfg.smallestScreenWidthDp * density / newDensity);
        }
        return true;
    }
}
