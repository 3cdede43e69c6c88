package com.talnebex.tournament;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.talnebex.tournament.util.AppStatus;
import com.talnebex.tournament.util.FancyText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.keystore.AndroidKeyStoreProvider;

import java.util.function.BooleanSupplier;

/**
 * Shared set-up for Robolectric tests: the default FirebaseApp, a signed-in user, the in-memory
 * database, and waiting while results travel from other threads to the paused main looper.
 */
public final class TestSupport {

    private TestSupport() {}

    /**
     * Starts a test as on a device (its keystore present) from an empty database, nobody signed in
     * and a fresh app status: the sandbox keeps static state between tests.
     */
    public static void reset() {
        AndroidKeyStoreProvider.install();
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

    /** Signs in through the FirebaseAuth stand-in, creating the account first if it has none; returns the uid. */
    public static String signIn(String email, String password) {
        initFirebase();
        Task<?> task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        waitFor(task::isComplete);
        if (!task.isSuccessful()) task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        waitFor(task::isComplete);
        if (!task.isSuccessful()) throw new AssertionError("sign-in failed", task.getException());
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Runs the main looper, its clock moving on with real time, until done holds (OkHttp and the
     * server answer on other threads; debounces and timeouts are posted with a delay).
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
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

    /** Taps the visible TextView under root whose plain text is (or else starts with) label. */
    public static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("no view \"" + label + "\" in:\n" + texts(root));
        // A tap on a label reaches the nearest view that handles clicks, as on a device.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view whose text is label, else the first whose text starts with it. */
    private static View find(View view, String label) {
        View exact = find(view, label, true);
        return exact != null ? exact : find(view, label, false);
    }

    private static View find(View view, String label, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String text = FancyText.plain(((TextView) view).getText());
            if (exact ? text.equals(label) : text.startsWith(label)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, exact);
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

    /** The row the adapter creates and binds at position, with a list on a themed activity as parent. */
    public static <VH extends RecyclerView.ViewHolder> View row(RecyclerView.Adapter<VH> adapter, int position) {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        VH holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
