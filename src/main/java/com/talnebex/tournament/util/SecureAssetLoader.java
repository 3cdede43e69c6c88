/*
 * Wraps another Glide loader for GlideUrl models, serving a copy kept in an AssetStore when one
 * exists and otherwise loading through the wrapped network loader. buildLoadData reuses the
 * wrapped loader's cache key and swaps in a Fetcher. The Fetcher first asks the store for the
 * URL's bytes. If the store has none, it reads the network stream into memory, passes http(s)
 * results to the store, and hands the bytes to Glide. Factory builds the wrapped loader for each
 * Glide registry build and forwards teardown to it.
 */
package com.talnebex.tournament.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

public final class SecureAssetLoader implements ModelLoader<GlideUrl, InputStream> {
    private final AssetStore store;
    private final ModelLoader<GlideUrl, InputStream> network;

    private SecureAssetLoader(AssetStore store, ModelLoader<GlideUrl, InputStream> network) {
        this.store = store;
        this.network = network;
    }

    @Override
    public boolean handles(@NonNull GlideUrl model) {
        // Claims exactly the models the wrapped loader claims, so registering this loader changes
        // where bytes come from but not which URLs are handled.
        return network.handles(model);
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height, @NonNull Options options) {
        // If the wrapped loader builds no load, this returns null too. The wrapped sourceKey is
        // kept, so Glide's cache keys stay the same as without this wrapper.
        LoadData<InputStream> net = network.buildLoadData(model, width, height, options);
        if (net == null) {
            return null;
        }
        return new LoadData<>(net.sourceKey, new Fetcher(store, model.toStringUrl(), net.fetcher));
    }

    private static final class Fetcher implements DataFetcher<InputStream> {
        private final AssetStore store;
        private final String url;
        private final DataFetcher<InputStream> network;
        /**
         * Records whether the last loadData was served from the store, and getDataSource reports
         * it. It is volatile because Glide may read it on a different thread from the one loadData
         * completed on.
         */
        private volatile boolean fromPack;

        Fetcher(AssetStore store, String url, DataFetcher<InputStream> network) {
            this.store = store;
            this.url = url;
            this.network = network;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super InputStream> callback) {
            // A non-null result from the store short-circuits the network entirely and is reported
            // as LOCAL.
            byte[] local = store.read(url);
            if (local != null) {
                fromPack = true;
                callback.onDataReady(new ByteArrayInputStream(local));
                return;
            }
            fromPack = false;
            network.loadData(priority, new DataCallback<InputStream>() {
                @Override
                public void onDataReady(InputStream data) {
                    if (data == null) {
                        callback.onDataReady(null);
                        return;
                    }
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[16384];
                        int n;
                        // The cap is 8L×1024×1024 = 8,388,608 bytes. With 16 KiB reads, 512 full
                        // chunks reach exactly the cap without passing it, so the 513th chunk
                        // triggers the hand-off.
                        final long max = AssetStore.MAX_ENTRY_BYTES;
                        // Reading stops when read returns -1 at the end of the stream.
                        while ((n = data.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            // Too large to cache: hand over the buffered part plus the rest of the stream
                            if (out.size() > max) {
                                callback.onDataReady(new SequenceInputStream(
                                        new ByteArrayInputStream(out.toByteArray()), data));
                                return;
                            }
                        }
                        byte[] bytes = out.toByteArray();
                        try { data.close(); } catch (Exception ignore) { }
                        // Only URLs starting with "http", which covers https, are stored. The same
                        // byte array is then wrapped for Glide.
                        if (url.startsWith("http")) {
                            store.putAsync(url, bytes);
                        }
                        callback.onDataReady(new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        // Any exception while reading or storing fails the whole load, rather than
                        // delivering partial data.
                        callback.onLoadFailed(e);
                    }
                }

                @Override
                public void onLoadFailed(@NonNull Exception e) {
                    callback.onLoadFailed(e);
                }
            });
        }

        @Override
        public void cleanup() {
            // Cleanup and cancel are only forwarded to the network fetcher. A store hit leaves a
            // ByteArrayInputStream, which holds no resources that need releasing.
            network.cleanup();
        }

        @Override
        public void cancel() {
            network.cancel();
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return fromPack ? DataSource.LOCAL : DataSource.REMOTE;
        }
    }

    public static final class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final Context context;
        private final ModelLoaderFactory<GlideUrl, InputStream> network;

        public Factory(Context context, ModelLoaderFactory<GlideUrl, InputStream> network) {
            // Keeps the application context, so the factory does not hold on to an Activity.
            this.context = context.getApplicationContext();
            this.network = network;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // Each call builds a fresh wrapped loader from the registry and pairs it with the
            // store from AssetStore.get.
            return new SecureAssetLoader(AssetStore.get(context), network.build(multiFactory));
        }

        @Override
        public void teardown() {
            network.teardown();
        }
    }
}
