package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminAppControlActivityTest {

    @Test
    public void savesMaintenanceToAppConfigStatus() {
        TestSupport.reset();
        TestSupport.signIn("admin@example.com", "secret123");
        Activity activity = Robolectric.buildActivity(AdminAppControlActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();

        ((Switch) TestSupport.find(screen, Switch.class)).setChecked(true);
        ((EditText) TestSupport.find(screen, EditText.class)).setText("  Server upgrade ");
        TestSupport.click(screen, "Save maintenance");

        TestSupport.waitFor(() -> TestSupport.read("appConfig/status/maintenance/enabled") != null);
        assertEquals(true, TestSupport.read("appConfig/status/maintenance/enabled"));
        assertEquals("Server upgrade", TestSupport.read("appConfig/status/maintenance/title"));
    }
}
