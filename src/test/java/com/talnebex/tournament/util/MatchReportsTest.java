/*
 * Checks the player-report dialog from MatchReports.showPlayerReport. A description that is too
 * short sets an error and keeps the dialog open with the text intact. A long enough one writes a
 * report under reports in the in-memory database and closes the dialog.
 */
package com.talnebex.tournament.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnebex.tournament.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MatchReportsTest {

    @Test
    public void shortTextKeepsTheFormOpenAndValidTextSubmits() {
        TestSupport.reset();
        // The report is sent by a signed-in user, so the test signs in before opening the dialog.
        TestSupport.signIn("player@example.com", "secret123");
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MatchReports.showPlayerReport(activity, "u2", "Rival");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The EditText that TestSupport.find picks from the dialog's views serves as the
        // description field.
        EditText description = (EditText) TestSupport.find(dialog.getWindow().getDecorView(), EditText.class);

        description.setText("too short");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any posted work run before the test checks that the dialog
        // stayed open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNotNull(description.getError());
        // "too short" has 9 characters and fails the check; it must stay in the field so the user
        // can extend it rather than retype it.
        assertEquals("too short", description.getText().toString());

        description.setText("He used a wall hack all match");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The write completes asynchronously after the click, so the test polls until the reports
        // node exists.
        TestSupport.waitFor(() -> TestSupport.read("reports") != null);
        assertFalse(dialog.isShowing());
        // Reports sit under generated keys, so the single report is taken as the first value of
        // the reports map; its targetId is the id passed to showPlayerReport.
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) TestSupport.read("reports")).values().iterator().next();
        assertEquals("u2", report.get("targetId"));
        assertEquals("He used a wall hack all match", report.get("description"));
    }
}
