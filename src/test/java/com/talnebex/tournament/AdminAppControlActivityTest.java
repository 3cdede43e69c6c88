/*
 * Drives the admin app-control screen as a signed-in admin, finding its views by type or label
 * rather than by id. The first case turns maintenance on with a padded title and expects
 * appConfig/status/maintenance to hold enabled true and the trimmed title. The second ticks the
 * force-update switch, opens the preview dialog, expects the required-update text, and closes the
 * dialog with Back.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.talnebex.tournament.util.FancyText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdminAppControlActivityTest {

    @Test
    public void savesMaintenanceToAppConfigStatus() {
        TestSupport.reset();
        TestSupport.signIn("admin@example.com", "secret123");
        Activity activity = Robolectric.buildActivity(AdminAppControlActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        // Runs every task queued on the main looper, so the screen's pending UI work is done
        // before its views are searched.
        shadowOf(Looper.getMainLooper()).idle();

        ((Switch) TestSupport.find(screen, Switch.class)).setChecked(true);
        ((EditText) TestSupport.find(screen, EditText.class)).setText("  Server upgrade ");
        TestSupport.click(screen, "Save maintenance");

        // The test waits until the enabled flag exists, then checks both values; the saved title
        // must have lost its leading and trailing spaces.
        TestSupport.waitFor(() -> TestSupport.read("appConfig/status/maintenance/enabled") != null);
        assertEquals(true, TestSupport.read("appConfig/status/maintenance/enabled"));
        assertEquals("Server upgrade", TestSupport.read("appConfig/status/maintenance/title"));
    }

    @Test
    public void forcedUpdatePreviewCanBeClosedWithBack() {
        TestSupport.reset();
        TestSupport.signIn("admin@example.com", "secret123");
        Activity activity = Robolectric.buildActivity(AdminAppControlActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();

        tick(screen, "Force update (cannot be skipped)");
        TestSupport.click(screen, "Preview dialog");
        Dialog preview = ShadowDialog.getLatestDialog();
        String shown = TestSupport.texts(preview.getWindow().getDecorView());
        assertTrue(shown, shown.contains("This update is required"));

        preview.onBackPressed();
        assertFalse(preview.isShowing());
    }

    /**
     * Walks the view tree depth first and switches on every Switch whose plain label equals the
     * given text, so several matching switches would all be ticked. Switches with other labels are
     * left as they are.
     */
    private static void tick(View view, String label) {
        if (view instanceof Switch && FancyText.plain(((Switch) view).getText()).equals(label)) {
            ((Switch) view).setChecked(true);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tick(((ViewGroup) view).getChildAt(i), label);
        }
    }
}
