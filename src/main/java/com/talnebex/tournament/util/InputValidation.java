/*
 * Checks on form fields: a failed check marks the field with its message.
 */
package com.talnebex.tournament.util;

import android.widget.EditText;

public final class InputValidation {

    private InputValidation() {}

    /** True when the trimmed text has min..max characters; otherwise sets the field's error. */
    public static boolean length(EditText field, int min, int max, String errorMessage) {
        int length = value(field).length();
        if (length >= min && length <= max) return true;
        field.setError(errorMessage);
        return false;
    }

    /** The trimmed text, never null. */
    public static String value(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }
}
