/*
 * Collects image URLs from four database nodes and downloads their bytes into AssetStore in the
 * background. syncAll reads each node once, walks it with collect to find image fields, and passes
 * the URLs to prefetch. prefetch queues each batch on one scheduler thread, which skips URLs
 * already stored or already downloading and hands the rest to a five-thread pool; finished
 * downloads go to the store's own writer thread. A shared flag allows only one syncAll pass at a
 * time, and a shared set stops a URL from being downloaded twice at once.
 */
package com.talnebex.tournament.util;

import android.content.Context;

import com.talnebex.tournament.data.FirebaseRepository;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cacheia em SEGUNDO PLANO as imagens do app (banners, logos, capas, fotos) gravando os
 * BYTES brutos no AssetStore offline-first.
 */
public final class AssetSync {

    /** limite de URLs coletadas num mesmo passe. */
    private static final int MAX_URLS = 600;

    /** pool pequeno: no máximo 5 downloads simultâneos. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(5);
    /**
     * True from the start of a syncAll pass until all four listeners have answered; it does not
     * wait for the downloads.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /** dedup: evita enfileirar o mesmo url 2x. */
    private static final Set<String> IN_FLIGHT = Collections.synchronizedSet(new LinkedHashSet<>());
    /** enfileira os passes um por vez. */
    private static final ExecutorService SCHEDULER = Executors.newSingleThreadExecutor();

    /**
     * Shared client: a request can wait 15 s to connect and 25 s on each read before it fails.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    private AssetSync() {}

    /**
     * Lê banners, gamemodes, tournaments e appConfig do banco, varre as imagens
     * e dispara o download em segundo plano. Só roda se Firebase disponível + usuário
     * logado, e um passe por vez.
     */
    public static void syncAll(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // These checks run before RUNNING is claimed, so an early return never leaves the flag
        // set.
        if (!AssetStore.get(app).isEnabled()) return;            // Keystore off → nada a fazer
        if (!FirebaseRepository.isFirebaseAvailable(app)) return;
        if (FirebaseRepository.currentUser() == null) return;    // precisa estar logado pra ler
        // compareAndSet lets only one caller claim the pass; the others return immediately.
        if (!RUNNING.compareAndSet(false, true)) return;         // já tem um passe rodando

        final DatabaseReference[] refs;
        try {
            refs = new DatabaseReference[]{
                    FirebaseRepository.banners(),
                    FirebaseRepository.gameModes(),
                    FirebaseRepository.tournaments(),
                    FirebaseRepository.appConfig()
            };
        } catch (RuntimeException e) {
            // Cleared here because no listener will ever run to clear it.
            RUNNING.set(false);
            return;
        }

        // Counts listeners still pending; each of the four calls done once, on data or on cancel.
        final AtomicInteger left = new AtomicInteger(refs.length);
        for (DatabaseReference ref : refs) {
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override public void onDataChange(DataSnapshot snapshot) {
                    Set<String> urls = new LinkedHashSet<>();
                    collect(snapshot, urls);
                    // Each node's URLs are queued as their own batch, so downloads for one node
                    // can start before the other nodes arrive.
                    prefetch(app, urls);
                    done();
                }
                @Override public void onCancelled(DatabaseError error) { done(); }

                private void done() {
                    // The last listener to answer clears the flag, which allows the next pass.
                    if (left.decrementAndGet() <= 0) RUNNING.set(false);
                }
            });
        }
    }

    /**
     * Enfileira URLs para download em segundo plano (não bloqueante).
     * Ignora o que já está no store e deduplica in-flight.
     */
    public static void prefetch(Context context, Collection<String> urls) {
        if (context == null || urls == null || urls.isEmpty()) return;
        final AssetStore store = AssetStore.get(context.getApplicationContext());
        if (!store.isEnabled()) return;

        // Copied now so that later changes to the caller's collection do not affect the queued
        // task.
        final ArrayList<String> list = new ArrayList<>(urls);
        SCHEDULER.execute(() -> {
            for (String raw : list) {
                if (raw == null) continue;
                String u = raw.trim();
                // The prefix check accepts both http and https.
                if (!u.startsWith("http")) continue;
                // The first has call loads the pack index on this scheduler thread.
                if (store.has(u)) continue;          // já cacheado
                // add returns false when the URL is already downloading, so the URL is skipped. A
                // URL whose bytes are still waiting in the writer queue can be fetched again, but
                // put keeps only the first copy.
                if (IN_FLIGHT.add(u)) {
                    POOL.execute(() -> {
                        try (Response r = HTTP.newCall(new Request.Builder().url(u).build()).execute()) {
                            if (r.isSuccessful() && r.body() != null) {
                                // putAsync only queues the write; the 8 MB limit is applied on the
                                // store's writer thread. bytes() reads the whole response into
                                // memory.
                                store.putAsync(u, r.body().bytes());
                            }
                        } catch (Exception ignore) {
                            // rede / url inválido: ignora, o próximo sync tenta de novo
                        } finally {
                            // Always removed, so a URL that failed can be tried again by a later
                            // pass.
                            IN_FLIGHT.remove(u);
                        }
                    });
                }
            }
        });
    }

    /** Varre o snapshot recursivamente e guarda toda string http em campo de imagem. */
    private static void collect(DataSnapshot node, Set<String> out) {
        // The limit is checked when a node is entered, not after each add, so one node's loop can
        // push the set a little past 600.
        if (out.size() >= MAX_URLS) return;
        for (DataSnapshot child : node.getChildren()) {
            String key = child.getKey();
            // ignora os nós de participantes e slotIndex
            if ("participants".equals(key) || "slotIndex".equals(key)) continue;
            // Every branch node is walked whatever its key; only leaf values under the four image
            // keys are kept.
            if (child.hasChildren()) {
                collect(child, out);
            } else if ("imageUrl".equals(key) || "bannerUrl".equals(key)
                    || "logoUrl".equals(key) || "photoUrl".equals(key)) {
                Object v = child.getValue();
                if (v instanceof String) {
                    String u = ((String) v).trim();
                    // The set keeps insertion order and drops duplicates across the node.
                    if (u.startsWith("http")) out.add(u);
                }
            }
        }
    }
}
