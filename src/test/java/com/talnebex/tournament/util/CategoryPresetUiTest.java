/*
 * Checks how CategoryPresetUi.attach lays a category's saved description and rules from the
 * database into a match form. Saved text goes only into a field that is empty or, for rules, still
 * holds the default rules passed in. Otherwise the field's own text is kept. The status lines that
 * appear in the form say which of the two happened.
 */
package com.talnebex.tournament.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.talnebex.tournament.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CategoryPresetUiTest {

    @Test
    public void statusSaysSavedTextWasLaidOnlyWhenTheFieldTookIt() {
        TestSupport.reset();
        // Category c1 gets saved values that differ from both the typed text and the default
        // rules, so each outcome is visible in the fields.
        TestSupport.put("categoryPresets/c1", Map.of("description", "Saved desc", "rules", "Saved rules"));
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Both fields already hold the user's own text, so they are expected to stay as typed
        // while the status mentions the saved text.
        String kept = attach(activity, "Typed desc", "My rules");
        assertTrue(kept, kept.contains("Typed desc\nSaved description hai, par field mein pehle se text tha"));
        assertTrue(kept, kept.contains("My rules\nSaved rules hain, par rules badle hue the"));
        // An empty description and rules equal to the default given to attach count as untouched,
        // so both fields should take the saved text.
        String filled = attach(activity, "", "Default rules");
        assertTrue(filled, filled.contains("Saved desc\nSaved description laga di gayi hai."));
        assertTrue(filled, filled.contains("Saved rules\nSaved rules laga diye gaye hain."));
    }

    /** A match form's two fields holding desc and rules, with the presets of category c1 attached. */
    private static String attach(Activity activity, String desc, String rules) {
        LinearLayout form = new LinearLayout(activity);
        EditText descField = new EditText(activity), rulesField = new EditText(activity);
        descField.setText(desc);
        rulesField.setText(rules);
        form.addView(descField);
        form.addView(rulesField);
        CategoryPresetUi.attach(activity, form, descField, rulesField, "c1", "Clash", "Default rules");
        // The outcome arrives after an asynchronous read, so the helper polls until no text in the
        // form contains "check ho" before reading the result.
        TestSupport.waitFor(() -> !TestSupport.texts(form).contains("check ho"));
        return TestSupport.texts(form);
    }
}
