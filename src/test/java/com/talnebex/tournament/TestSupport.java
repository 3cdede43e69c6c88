package com.talnebex.tournament;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.talnebex.tournament.util.AppStatus;
import com.talnebex.tournament.util.FancyText;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Shared set-up for Robolectric tests: the default FirebaseApp, a signed-in user, the in-memory
 * database, and waiting while results travel from other threads to the paused main looper.
 */
public final class TestSupport {

    private TestSupport() {}

    /**
     * Starts a test from an empty database, nobody signed in and a fresh app status: the sandbox
     * keeps static state between tests.
     */
    public static void reset() {
        initFirebase();
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        try {
            for (String field : new String[]{"cached", "resumed", "updateDialog"}) {
                java.lang.reflect.Field f = AppStatus.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, null);
            }
            for (String field : new String[]{"liveAttached", "launchHold", "adminNoticeShown"}) {
                java.lang.reflect.Field f = AppStatus.class.getDeclaredField(field);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Initialises the default FirebaseApp once per sandbox. */
    public static void initFirebase() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("k").setProjectId("p").build());
        }
    }

    /** Signs in through the FirebaseAuth stand-in and returns the uid. */
    public static String signIn(String email, String password) {
        initFirebase();
        Task<?> task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        waitFor(task::isComplete);
        if (!task.isSuccessful()) throw new AssertionError("sign-in failed", task.getException());
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Runs the main looper until done holds (OkHttp and the server answer on other threads). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static DatabaseReference ref(String path) {
        DatabaseReference r = FirebaseDatabase.getInstance().getReference();
        for (String part : path.split("/")) r = r.child(part);
        return r;
    }

    /** Writes value at path (a slash path from the root) and waits for the write. */
    public static void put(String path, Object value) {
        Task<Void> task = ref(path).setValue(value);
        waitFor(task::isComplete);
    }

    /** The value at path, as DataSnapshot.getValue() gives it. */
    public static Object read(String path) {
        Task<DataSnapshot> task = ref(path).get();
        waitFor(task::isComplete);
        return task.getResult().getValue();
    }

    /** The plain text of every TextView under root, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(FancyText.plain(((TextView) view).getText())).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Clicks the visible TextView (or button) under root whose plain text starts with label. */
    public static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("no view \"" + label + "\" in:\n" + texts(root));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && FancyText.plain(((TextView) view).getText()).startsWith(label)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible view under root of the given class. */
    public static View find(View view, Class<?> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
