/*
 * Reads a live maintenance and update status node from Firebase, caches the parsed result and
 * routes the visible activity to a maintenance screen or an update dialog. launchGate runs at
 * startup with a 3.5 second limit and sets launchHold, so gate() and the realtime listener stay
 * quiet until it decides. After that, every protected onResume calls gate(), which records the
 * resumed activity, attaches one process-wide realtime listener, and applies cached state if it is
 * fresher than 15 seconds or fetches once otherwise. apply() gives maintenance priority over
 * updates, and maybeShowUpdate dedupes non-forced notices on a versionCode:updatedAt key. All
 * state is static and shared by lifecycle calls and Firebase callbacks.
 */
package com.talnebex.tournament.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talnebex.tournament.AdminAppControlActivity;
import com.talnebex.tournament.BannedActivity;
import com.talnebex.tournament.CrashActivity;
import com.talnebex.tournament.MaintenanceActivity;
import com.talnebex.tournament.data.FirebaseRepository;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;

/**
 * Live system status — maintenance and update notices for the two apps.
 *
 * Firebase path:  appConfig/status/
 *   maintenance/
 *     enabled           : true|false
 *     title             : "We'll be right back"
 *     message           : "Optional additional reason..."     (short, user friendly)
 *     eta               : "2 hours"
 *     contactUrl        : "@username"  or  "https://t.me/username"
 *   update/
 *     enabled           : true|false
 *     force             : true|false = user MUST update to keep using the app
 *     versionCode       : 12           (anything higher than the installed one triggers the update)
 *     versionName       : "1.2.0"
 *     title             : "Update available"
 *     description       : "What's new..."
 *     link              : "https://play.google.com/store/apps/details?id=com.talnebex.tournament"   (user)
 *     adminLink         : "https://example.com/admin.apk"                (admin build)
 *     updatedAt         : 1770000000000      (ms — bump it whenever you republish the same versionCode)
 *
 * Every read is wrapped so a missing node simply means "no change".
 */
public final class AppStatus {

    private AppStatus() {}

    // === Which app this is: the ONLY per-app difference ===
    // Build-time constant, so the other app's code path is dead in each build.
    public static boolean isUserApp() { return "user".equals("user"); }

    /**
     * Freshness window for gate(): a resume 10 s after the last fetch or listener event reuses the
     * cache, while one 20 s after it triggers a new fetch.
     */
    private static final long REFRESH_MS = 15_000;

    /**
     * Written by fetch, listen and attachLive, always together with cachedAt, which gate()
     * compares against REFRESH_MS.
     */
    private static State cached;
    private static long cachedAt;
    private static String updateShownKey = "";          // "code:updatedAt" last shown (non-forced)
    private static Dialog updateDialog;                  // live reference, so we never stack two
    private static WeakReference<Activity> resumed;      // topmost visible activity
    private static boolean liveAttached;                 // realtime listener registered once
    private static boolean adminNoticeShown;             // admin "test mode" notice this launch
    /**
     * Cleared only by the launch gate's go runnable or by the dismiss listener of a non-forced
     * update dialog, so while a forced update dialog is up it stays true and gate() and the live
     * listener do nothing.
     */
    private static boolean launchHold;                   // gate owns the screen until it decides

    /**
     * Every fetch, listener and unlisten goes through this one node, so a listener removed by
     * unlisten is the same one listen registered.
     */
    public static DatabaseReference ref() {
        return FirebaseRepository.appConfig().child("status");
    }

    /**
     * Flat snapshot of the node: m-prefixed fields come from maintenance and u-prefixed fields
     * from update. Strings default to empty and numbers to 0, so consumers need no null checks.
     */
    public static final class State {
        public boolean mEnabled;
        public String mTitle = "", mMessage = "", mEta = "", mContact = "";
        public boolean uEnabled, uForce;
        public long uCode, uStamp;
        public String uName = "", uTitle = "", uDesc = "", uLink = "", uAdminLink = "";
    }

    /**
     * Most recent cached state with no age check; null until the first successful fetch or
     * listener event.
     */
    public static State last() { return cached; }

    /** Parse the status node. Pure — also used for realtime listener snapshots. */
    public static State parse(DataSnapshot root) {
        // Absent children yield false, 0 or an empty string, because Boolean.TRUE.equals treats
        // null as false and the Long reads fall back to 0. For example, an update node holding
        // only versionCode 12 gives uEnabled false and uCode 12.
        State s = new State();
        DataSnapshot m = root.child("maintenance");
        s.mEnabled = Boolean.TRUE.equals(m.child("enabled").getValue(Boolean.class));
        s.mTitle = str(m.child("title"));
        s.mMessage = str(m.child("message"));
        s.mEta = str(m.child("eta"));
        s.mContact = str(m.child("contactUrl"));

        DataSnapshot u = root.child("update");
        s.uEnabled = Boolean.TRUE.equals(u.child("enabled").getValue(Boolean.class));
        s.uForce = Boolean.TRUE.equals(u.child("force").getValue(Boolean.class));
        Long code = u.child("versionCode").getValue(Long.class);
        s.uCode = code == null ? 0 : code;
        Long stamp = u.child("updatedAt").getValue(Long.class);
        s.uStamp = stamp == null ? 0 : stamp;
        s.uName = str(u.child("versionName"));
        s.uTitle = str(u.child("title"));
        s.uDesc = str(u.child("description"));
        s.uLink = str(u.child("link"));
        s.uAdminLink = str(u.child("adminLink"));
        return s;
    }

    /**
     * Missing or null values become empty and others are trimmed, so a value of only spaces also
     * ends up empty.
     */
    private static String str(DataSnapshot s) {
        String v = s.getValue(String.class);
        return v == null ? "" : v.trim();
    }

    public interface Callback { void onState(State s); }

    /** One-shot fetch; caches the result and delivers null on any failure. */
    public static void fetch(Context ctx, Callback cb) {
        // Every path ends in the callback: null when the repository is not ready, when the task
        // fails or when a runtime exception escapes. On success the cache is updated before the
        // callback, so last() already returns the new state inside it.
        try {
            if (!FirebaseRepository.isReady(ctx)) { cb.onState(null); return; }
            ref().get().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) {
                    cached = parse(t.getResult());
                    cachedAt = System.currentTimeMillis();
                    cb.onState(cached);
                } else {
                    cb.onState(null);
                }
            });
        } catch (RuntimeException e) {
            cb.onState(null);
        }
    }

    /** Realtime listener; every change updates the cache and is passed to the callback. */
    public static ValueEventListener listen(Callback cb) {
        // Unlike attachLive, this only hands each parsed state to the caller and routes nowhere,
        // and cancellation is silent. The caller must keep the returned listener and pass it to
        // unlisten.
        ValueEventListener l = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                cached = parse(s);
                cachedAt = System.currentTimeMillis();
                cb.onState(cached);
            }
            @Override public void onCancelled(DatabaseError error) { }
        };
        // A registration failure is swallowed and the listener is still returned, so callers can
        // always pass it to unlisten.
        try { ref().addValueEventListener(l); } catch (RuntimeException ignored) { }
        return l;
    }

    public static void unlisten(ValueEventListener l) {
        try { if (l != null) ref().removeEventListener(l); } catch (RuntimeException ignored) { }
    }

    /** Installed build number of THIS app (works for the User and the Admin build). */
    public static long installedCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // API 28 and newer report the long version code; older releases only have the int
            // versionCode.
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            // Long.MAX_VALUE makes the installed-versus-advertised comparison in needsUpdate false
            // for any advertised code.
            return Long.MAX_VALUE;   // never nag if we can't read our own build
        }
    }

    public static String installedName(Context ctx) {
        try {
            String n = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return n != null ? n : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * versionCode 12 with updatedAt 1770000000000 gives "12:1770000000000". Republishing 12 with a
     * new stamp changes the key, so a non-forced notice appears again.
     */
    private static String updateKey(State s) { return s.uCode + ":" + s.uStamp; }

    /** Call from Activity.onPause — drops the "currently visible" reference. */
    public static void paused(Activity a) {
        // Clears only when it still points at this activity, so a late onPause that arrives after
        // the next activity's resume does not wipe the newer reference.
        if (resumed != null && resumed.get() == a) resumed = null;
    }

    /** Registers ONE live listener for this process: admin changes apply instantly without waiting
     *  for the next activity resume. */
    private static void attachLive() {
        // The flag is set before registering and reset on cancellation or a thrown error, so a
        // later gate() call can try again.
        if (liveAttached) return;
        liveAttached = true;
        try {
            ref().addValueEventListener(new ValueEventListener() {
                @Override public void onDataChange(DataSnapshot snap) {
                    State s = parse(snap);
                    cached = s;
                    cachedAt = System.currentTimeMillis();
                    // Only the activity recorded by gate() and not yet cleared by paused() is
                    // routed, so nothing is shown on a screen that has gone to the background.
                    Activity a = resumed == null ? null : resumed.get();
                    if (a == null || a.isFinishing() || a.isDestroyed() || launchHold) return;
                    // never yank a screen out from under Maintenance/Crash screens themselves
                    if (a instanceof MaintenanceActivity || a instanceof CrashActivity
                            || a instanceof BannedActivity
                            || a instanceof AdminAppControlActivity) return;
                    apply(a, s);
                }
                @Override public void onCancelled(DatabaseError error) {
                    liveAttached = false;   // allow a retry later
                }
            });
        } catch (RuntimeException ignored) {
            liveAttached = false;
        }
    }

    /** Which link THIS app installs: User build → the store/public link, Admin build → the
     *  direct admin APK link. The other app's link is never shown anywhere. */
    private static String linkFor(State s) {
        // Picks the user link or the admin APK link according to isUserApp().
        return isUserApp() ? s.uLink : s.uAdminLink;
    }

    /** Whether a newer build is advertised for this app. The admin build is only offered an
     *  update when an admin link exists. */
    private static boolean needsUpdate(Context a, State s) {
        if (!isUserApp() && linkFor(s).isEmpty()) return false;      // admin build without a link: skip
        // Installed 11 with advertised 12 gives true. A missing versionCode parses to 0 and never
        // triggers a notice.
        return s.uCode > 0 && installedCode(a) < s.uCode;
    }

    /**
     * App-launch gate: give Firebase at most 3.5 seconds. If a newer build is advertised, the
     * update notice appears immediately; otherwise the app continues.
     */
    public static void launchGate(Activity a, Runnable proceed) {
        // A one-element array because the lambdas can only capture effectively final locals. It
        // lets the timeout, the fetch callback and the exception path race without running proceed
        // twice.
        final boolean[] done = {false};
        Handler h = new Handler(Looper.getMainLooper());
        Runnable go = () -> {
            if (done[0]) return;
            done[0] = true;
            // Removes the pending timeout when the fetch answers first.
            h.removeCallbacksAndMessages(null);
            launchHold = false;
            // If the activity died meanwhile, launchHold is still cleared but proceed is skipped.
            if (a.isFinishing() || a.isDestroyed()) return;
            proceed.run();
        };
        launchHold = true;                                    // screen stays blank until the gate decides
        h.postDelayed(go, 3500); // fail-open after a network timeout
        try {
            fetch(a, s -> {
                if (done[0] || a.isFinishing() || a.isDestroyed()) return;
                // A null state (fetch failure) or no pending update falls through to go.run(), so
                // a quick network failure proceeds at once instead of waiting out the 3.5 seconds.
                if (s != null && s.uEnabled && needsUpdate(a, s)) {
                    // required → hold here; skip/ok → continue into the app
                    h.removeCallbacksAndMessages(null);
                    done[0] = true;
                    // Records the key so a later maybeShowUpdate does not show the same non-forced
                    // notice again after launch.
                    updateShownKey = updateKey(s);
                    updateDialog = StatusUi.showUpdateDialog(a, s, linkFor(s));
                    if (s.uForce) return;                     // forced update screen: nothing gets in
                    // For a non-forced notice, the app continues and launchHold is cleared only
                    // when the dialog is dismissed.
                    updateDialog.setOnDismissListener(d -> {
                        launchHold = false;
                        if (!a.isFinishing() && !a.isDestroyed()) proceed.run();
                    });
                    return;
                }
                go.run();
            });
        } catch (RuntimeException e) { go.run(); }
    }

    /** Call from every protected Activity.onResume. Redirects to Maintenance when needed.
     *  The realtime listener pushes every admin change instantly; a resume with fresh
     *  cache applies instantly, and only a cold cache waits for one fetch. */
    public static void gate(Activity a) {
        if (a == null || a.isFinishing()) return;
        // The activity is recorded even while the launch gate holds, so the live listener has the
        // current screen once the hold is lifted.
        resumed = new WeakReference<>(a);
        if (launchHold) return;   // the launch gate owns this resume
        // These screens have their own lifecycle. A realtime update while one is on top must
        // never post/show another notice for the app underneath it.
        if (a instanceof MaintenanceActivity || a instanceof CrashActivity
                || a instanceof BannedActivity || a instanceof AdminAppControlActivity) return;
        // attachLive returns at once after its first successful registration.
        attachLive();
        long now = System.currentTimeMillis();
        // Example: cachedAt 5 s ago means apply runs now without a network call.
        if (cached != null && now - cachedAt < REFRESH_MS) {
            apply(a, cached);
            return;
        }
        // A failed fetch delivers null, which leaves the screen as it is.
        fetch(a, s -> {
            if (s == null || a.isFinishing() || a.isDestroyed()) return;
            apply(a, s);
        });
    }

    private static void apply(Activity a, State s) {
        // Maintenance wins over updates. The user build starts MaintenanceActivity on every apply
        // while it is enabled, and gate() returns early once that screen is on top. The admin
        // build gets the screen, with canBypass set to true, once per process through the static
        // adminNoticeShown flag; on later calls it falls through to the update check.
        if (s.mEnabled) {
            if (isUserApp()) {
                Intent i = new Intent(a, MaintenanceActivity.class);
                a.startActivity(i);
                return; // user is locked regardless of version
            }
            // Admin: maintenance never blocks — only a test-mode NOTICE, once per launch.
            if (!adminNoticeShown) {
                adminNoticeShown = true;
                Intent i = new Intent(a, MaintenanceActivity.class);
                i.putExtra("canBypass", true);
                a.startActivity(i);
                return;
            }
        }
        if (s.uEnabled) maybeShowUpdate(a, s);
    }

    /**
     * Checks run in order: version, then a dialog already showing, then dedupe. A forced notice
     * skips the dedupe, so it comes back on the next resume or listener event whenever no dialog
     * is showing.
     */
    private static void maybeShowUpdate(Activity a, State s) {
        String link = linkFor(s);                                  // this app's own link only
        if (!needsUpdate(a, s)) return;                            // installed build is current
        if (updateDialog != null && updateDialog.isShowing()) return;  // already on screen
        if (!s.uForce && updateShownKey.equals(updateKey(s))) return;  // already shown, not forced
        // The key is stored before the dialog is built, so a fast second event sees it.
        updateShownKey = updateKey(s);
        updateDialog = StatusUi.showUpdateDialog(a, s, link);
    }

    /** Open the admin-provided link in a browser. */
    public static void openLink(Context ctx, String raw) {
        try {
            String link = raw == null ? "" : raw.trim();
            if (link.isEmpty()) {
                FancyText.toast(ctx, "Link is not available right now.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (link.startsWith("@")) link = "https://t.me/" + link.substring(1);   // @handle → Telegram
            if (!link.startsWith("http://") && !link.startsWith("https://")) link = "https://" + link;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (RuntimeException e) {
            FancyText.toast(ctx, "Link is not available right now.", Toast.LENGTH_SHORT).show();
        }
    }
}
