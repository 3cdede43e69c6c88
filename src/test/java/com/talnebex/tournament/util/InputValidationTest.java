/*
 * Checks that InputValidation.length measures a field's trimmed text against a length range,
 * setting the given error on the field when the text falls outside it, and that value returns the
 * trimmed text.
 */
package com.talnebex.tournament.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputValidationTest {

    @Test
    public void lengthCountsTrimmedTextAndMarksTheFieldWhenOutside() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText("   123456789  ");
        // Trimmed, the text has 9 characters, one under the minimum of 10, so the check fails and
        // the message becomes the field's error.
        assertFalse(InputValidation.length(field, 10, 20, "Too short"));
        assertEquals("Too short", field.getError().toString());

        field.setError(null);
        field.setText(" 1234567890 ");
        // Ten characters with min and max both 10 passes, showing both bounds are inclusive, and
        // the cleared error stays null.
        assertTrue(InputValidation.length(field, 10, 10, "Too short"));
        assertNull(field.getError());
        assertEquals("1234567890", InputValidation.value(field));
    }
}
