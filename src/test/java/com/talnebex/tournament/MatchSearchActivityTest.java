/*
 * Tests the admin match search screen with two stored tournaments. It lists both, narrows to the
 * Squad one as search text is typed, and deletes that one through the row button and a confirming
 * dialog. After that, the record is gone and the no-result text shows.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MatchSearchActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signIn("admin@example.com", "secret123");
        TestSupport.put("tournaments/T1000001", tournament("Evening Cup", "Squad"));
        TestSupport.put("tournaments/T1000002", tournament("Morning Duel", "Solo"));
    }

    private static Map<String, Object> tournament(String title, String mode) {
        Map<String, Object> t = new HashMap<>();
        t.put("title", title);
        t.put("mode", mode);
        t.put("date", "12 Sep 2030");
        t.put("time", "08:00 PM");
        return t;
    }

    @Test
    public void listsFiltersAndDeletesTournaments() {
        Activity activity = Robolectric.buildActivity(MatchSearchActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        TestSupport.waitFor(() -> TestSupport.texts(screen).contains("2 match mile"));

        EditText input = (EditText) TestSupport.find(screen, EditText.class);
        // Lowercase squad matches the Squad mode, so filtering ignores case; the summary line is
        // checked right away, with no wait.
        input.setText("squad");
        assertTrue(TestSupport.texts(screen).contains("1 match mile  •  Squad"));

        RecyclerView list = (RecyclerView) TestSupport.find(screen, RecyclerView.class);
        // The RecyclerView is measured and laid out by hand so that its row views exist before a
        // row's DELETE button is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        TestSupport.click(list.getChildAt(0), "DELETE");
        // The first DELETE click is on the row, the second on the confirmation dialog.
        TestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "DELETE");

        TestSupport.waitFor(() -> TestSupport.read("tournaments/T1000001") == null);
        assertNull(TestSupport.read("tournaments/T1000001"));
        // The filter still holds squad, so once T1000001 is gone the list shows the no-result
        // text.
        assertTrue(TestSupport.texts(screen).contains("Is search ka koi match nahi mila."));
    }
}
