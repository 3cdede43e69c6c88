/*
 * Loads image URLs into ImageViews through Glide, with a black ColorDrawable shown for empty,
 * loading, failed and null-model states. A URL that is null or blank after trimming never reaches
 * Glide; the view is cleared and given the placeholder instead. Glide failures are caught and
 * ignored, so callers never see an exception from a load or clear. It also stores a trimmed logo
 * URL in private SharedPreferences and passes preload requests to AssetSync.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Thin Glide wrapper. Empty, loading and error states show a solid-black
 * placeholder surface.
 */
public final class ImageLoader {

    private static final String PREFS = "talnebex_image_prefs";
    private static final String KEY_LOGO_URL = "branding_logo_url";
    private static final int MAX_TRACKED_URLS = 400;
    private static final int MAX_PRELOAD_PER_CALL = 40;
    private static final int PLACEHOLDER_COLOR = 0xFF000000;

    private static final Set<String> PRELOADED =
            Collections.synchronizedSet(new HashSet<>());

    private ImageLoader() {}

    /**
     * Returns a new drawable on each call, so no single instance is shared across views or request
     * states.
     */
    public static Drawable placeholder() {
        return new ColorDrawable(PLACEHOLDER_COLOR);
    }

    /**
     * Strings made only of whitespace count as invalid, just like null.
     */
    public static boolean isValid(String url) {
        return url != null && !url.trim().isEmpty();
    }

    public static void load(ImageView target, String url) {
        load(target, url, false);
    }

    public static void loadFit(ImageView target, String url) {
        load(target, url, true);
    }

    private static void load(ImageView target, String url, boolean fit) {
        if (target == null) return;
        if (!isValid(url)) {
            showEmpty(target);
            return;
        }
        try {
            // The URL is trimmed before loading, so surrounding spaces do not change what is
            // requested; with no disk cache, images are fetched again once they leave memory.
            RequestBuilder<Drawable> request = Glide.with(target)
                    .load(url.trim())
                    .placeholder(placeholder())
                    .error(placeholder())
                    .fallback(placeholder())
                    // No disk cache; images are kept in memory only.
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transition(DrawableTransitionOptions.withCrossFade(120));
            // fit scales the whole image inside the view, while the default center-crops the image
            // to fill it.
            if (fit) request.fitCenter().into(target);
            else request.centerCrop().into(target);
        } catch (RuntimeException ignored) {}
    }

    /** Explicit clean state for invalid URLs. */
    public static void showEmpty(ImageView target) {
        if (target == null) return;
        // Any pending request is cleared before the placeholder is set, so a late result cannot
        // overwrite the empty state.
        clear(target);
        target.setImageDrawable(placeholder());
    }

    public static void clear(ImageView target) {
        if (target == null) return;
        try {
            Glide.with(target).clear(target);
        } catch (RuntimeException ignored) {}
    }

    /** Hands the URLs to AssetSync for prefetching. */
    public static void preload(Context context, Collection<String> urls) {
        AssetSync.prefetch(context, urls);
    }

    public static String getCachedLogoUrl(Context context) {
        if (context == null) return "";
        // A missing key or a null context returns an empty string, never null.
        String value = prefs(context).getString(KEY_LOGO_URL, "");
        return value == null ? "" : value;
    }

    public static void setCachedLogoUrl(Context context, String url) {
        if (context == null) return;
        // apply() writes in the background; a null URL is stored as an empty string.
        prefs(context).edit()
                .putString(KEY_LOGO_URL, url == null ? "" : url.trim())
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Preferences are looked up through the application context, so no Activity context is
        // used for the lookup.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
