/*
 * The registration Glide looks up by this name at its first use: it runs the app's AppGlideConfig
 * and makes request managers GlideRequests. (Glide's annotation processor would write it; the app
 * keeps it by hand, beside its hand-kept GlideRequests, GlideRequest and GlideOptions.)
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.talnebex.tournament.AppGlideConfig;
import com.talnebex.tournament.GlideRequests;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final AppGlideConfig appGlideModule = new AppGlideConfig();

    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
