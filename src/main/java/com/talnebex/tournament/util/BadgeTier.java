/*
 * Maps a score to the highest tier whose minimum it reaches; each tier carries its label and its
 * ring, icon and color resources.
 */
package com.talnebex.tournament.util;

import com.talnebex.tournament.R;

/**
 * Nível de distintivo do usuário, calculado a partir da pontuação. Cada tier tem o
 * estilo visual próprio (anel de borda, ícone e cor neon).
 */
public enum BadgeTier {

    /**
     * Declared in ascending minScore order, which forScore relies on.
     */
    BRONZE("Rookie",        1,    R.drawable.badge_ring_bronze,   R.drawable.p2_ic_shield, R.color.badge_bronze_neon),
    SILVER("Contender",     300,  R.drawable.badge_ring_silver,   R.drawable.p2_ic_star,   R.color.badge_silver_neon),
    GOLD("Champion",        800,  R.drawable.badge_ring_gold,     R.drawable.p2_ic_crown,  R.color.badge_gold_neon),
    PLATINUM("Elite",       2000, R.drawable.badge_ring_platinum, R.drawable.p2_ic_fire,   R.color.badge_platinum_neon),
    DIAMOND("Legend",       5000, R.drawable.badge_ring_diamond,  R.drawable.ic_trophy,    R.color.badge_diamond_neon);

    public final String label;
    public final int minScore;
    public final int neonRingRes;
    public final int iconRes;
    public final int neonColorRes;

    BadgeTier(String label, int minScore, int neonRingRes, int iconRes, int neonColorRes) {
        this.label = label;
        this.minScore = minScore;
        this.neonRingRes = neonRingRes;
        this.iconRes = iconRes;
        this.neonColorRes = neonColorRes;
    }

    /** maior tier alcançado, ou null se a pontuação não chega ao mínimo do primeiro. */
    public static BadgeTier forScore(long score) {
        // Scans every tier and keeps the last one reached: a score of 950 passes BRONZE, SILVER
        // and GOLD but not PLATINUM, so the result is GOLD. A score of 0 or less matches none and
        // returns null.
        BadgeTier result = null;
        for (BadgeTier tier : values()) {
            // The long score is compared with the int minimum, so very large scores still end at
            // DIAMOND.
            if (score >= tier.minScore) result = tier;
        }
        return result;
    }
}
