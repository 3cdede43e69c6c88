package com.talnebex.tournament;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.talnebex.tournament.util.FancyText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.keystore.AndroidKeyStoreProvider;
import stub.server.BackendServer;

/**
 * The app's start in its host (README: Start): the server and keystore stand-ins, then the
 * manifest's launcher activity and every screen it opens, each written to target/start/N.png with
 * the texts it shows. With -Dstart.email and -Dstart.password it creates that account on the login
 * screen, as a new player does (the auth stand-in starts each run with no accounts), and signs in;
 * with -Dstart.adminRole=ROLE as well it then opens the admin dashboard for that role.
 * Not part of the test run (surefire runs *Test classes only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private int shot;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        BackendServer server = BackendServer.start().configure();
        System.out.println("Servers: " + server.baseUrl());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = show(launch);
        String email = System.getProperty("start.email");
        if (email != null && screen instanceof LoginActivity) {
            View root = screen.findViewById(android.R.id.content);
            EditText mail = (EditText) TestSupport.find(root, EditText.class);
            mail.setText(email);
            ((EditText) mail.focusSearch(View.FOCUS_DOWN)).setText(System.getProperty("start.password", ""));
            TestSupport.click(root, "Create account");
            TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null
                    || ShadowToast.getTextOfLatestToast() != null);
            String role = System.getProperty("start.adminRole");
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The admin login opens RoleAdminActivity with the role as its adminRole extra.
            if (next != null && role != null) show(new Intent(screen, RoleAdminActivity.class).putExtra("adminRole", role));
            else if (next != null) show(next);
            else System.out.println("Toast: " + FancyText.plain(ShadowToast.getTextOfLatestToast()));
        }
        server.stop();
    }

    /** Builds the activity, follows the screens it opens, and prints and draws the last one. */
    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) return show(next);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/" + (++shot) + "-" + type.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + type.getSimpleName() + " (" + png + ")\n" + TestSupport.texts(root));
        return activity;
    }
}
