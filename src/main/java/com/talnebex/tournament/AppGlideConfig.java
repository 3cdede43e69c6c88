/*
 * Configures Glide's caches and swaps the loader used for GlideUrl images. Glide calls
 * applyOptions once at startup to size the caches and set request defaults, then calls
 * registerComponents, where a dedicated OkHttp client is built and handed to
 * SecureAssetLoader.Factory.
 */
package com.talnebex.tournament;

import android.content.Context;

import com.talnebex.tournament.util.SecureAssetLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Glide setup: a larger in-memory image cache, default requests without disk
 * caching, and GlideUrl loading through SecureAssetLoader over a shared OkHttp client.
 */
public final class AppGlideConfig extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // A disk cache is configured, but default requests skip it (DiskCacheStrategy.NONE).
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 250 * 1024 * 1024));
        // The memory cache is sized to hold about 2.4 full-screen bitmaps at the device's screen
        // size.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(2.4f)
                .build();
        builder.setMemoryCache(new LruResourceCache(calculator.getMemoryCacheSize()));
        builder.setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Allows 64 requests in flight in total, with at most 16 to any one host.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(16);
        OkHttpClient client = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .connectionPool(new ConnectionPool(8, 30, TimeUnit.SECONDS))
                .build();
        // replace removes Glide's default GlideUrl loaders, so every URL image request goes
        // through this factory chain.
        registry.replace(GlideUrl.class, InputStream.class,
                new SecureAssetLoader.Factory(context, new OkHttpUrlLoader.Factory(client)));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Glide does not scan AndroidManifest for module declarations, so only this module
        // configures it.
        return false;
    }
}
