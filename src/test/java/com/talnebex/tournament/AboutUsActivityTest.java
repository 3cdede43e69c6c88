/*
 * Checks that the About screen lays stored text from appContent/about over single fields. The
 * stored t1 value replaces that field's text. The blank b2 value and every key with nothing stored
 * keep the default text taken from AboutUsActivity.FIELDS.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.talnebex.tournament.util.FancyText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void storedAdminTextReplacesOnlyItsField() {
        TestSupport.reset();
        // b2 holds only spaces, so the loop below expects it to keep its default text, the same as
        // fields with no stored value.
        TestSupport.put("appContent/about", Map.of("t1", "Built for Champions", "b2", "  "));
        Activity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        TextView t1 = activity.findViewById(R.id.about_t1);

        TestSupport.waitFor(() -> FancyText.plain(t1.getText()).equals("Built for Champions"));
        for (String[] f : AboutUsActivity.FIELDS) {
            if (f[0].equals("t1")) continue;
            // Views are looked up by name as about_ plus the field key, so each FIELDS entry needs
            // a matching layout id; index 2 of the entry is the expected default text.
            int id = activity.getResources().getIdentifier("about_" + f[0], "id", activity.getPackageName());
            assertEquals(f[0], f[2], FancyText.plain(((TextView) activity.findViewById(id)).getText()));
        }
    }
}
