/*
 * Adds per-category save controls under the description and rules fields of a match form, and
 * fills those fields from presets stored through FirebaseRepository. attach puts a status line and
 * a button right after each field and wires each button to save. save writes the trimmed field
 * text and reports the outcome in the status line and in a toast. Stored values are loaded once,
 * asynchronously, and only fill a field that is still empty or, for rules, still holds the default
 * text.
 */
package com.talnebex.tournament.util;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.tournament.data.FirebaseRepository;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;

public final class CategoryPresetUi {

    private CategoryPresetUi() {}

    public static void attach(Context ctx,
                              LinearLayout form,
                              EditText descField,
                              EditText rulesField,
                              String categoryId,
                              String categoryTitle,
                              String defaultRules) {
        // Without the form or either field there is nothing to anchor the controls to, so nothing
        // is added.
        if (form == null || descField == null || rulesField == null) return;

        final String cat = (categoryTitle == null || categoryTitle.trim().isEmpty())
                ? "this category" : categoryTitle.trim();
        // Without a category id there is no preset key, so the controls are shown disabled and
        // nothing is loaded.
        final boolean hasCat = categoryId != null && !categoryId.trim().isEmpty();

        TextView descStatus = status(ctx);
        TextView rulesStatus = status(ctx);
        MaterialButton descBtn = saveButton(ctx, "SAVE DESCRIPTION FOR " + cat.toUpperCase(Locale.ROOT));
        MaterialButton rulesBtn = saveButton(ctx, "SAVE RULES FOR " + cat.toUpperCase(Locale.ROOT));

        // Each index is read right before its own inserts, so views added after one field never
        // shift the other's position. The status line goes directly under the field and the button
        // below it. A field not found in the form gets no controls, but setup still continues.
        int rIdx = form.indexOfChild(rulesField);
        if (rIdx >= 0) {
            form.addView(rulesStatus, rIdx + 1);
            form.addView(rulesBtn, rIdx + 2);
        }
        int dIdx = form.indexOfChild(descField);
        if (dIdx >= 0) {
            form.addView(descStatus, dIdx + 1);
            form.addView(descBtn, dIdx + 2);
        }

        // Disabled buttons get no listeners and no fetch is started, so this is the whole setup
        // for a form opened outside a category.
        if (!hasCat) {
            descStatus.setText("Category select nahi hai - save option category ke andar se Add Match kholne par chalega.");
            rulesStatus.setText(descStatus.getText());
            descBtn.setEnabled(false);
            rulesBtn.setEnabled(false);
            return;
        }

        descStatus.setText("Saved description check ho raha hai...");
        rulesStatus.setText("Saved rules check ho rahe hain...");
        // The keys description and rules passed to save must match the children read back in the
        // success listener, or saved values would never load.
        descBtn.setOnClickListener(v -> save(ctx, categoryId, cat, "description",
                descField, descStatus, "Description"));
        rulesBtn.setOnClickListener(v -> save(ctx, categoryId, cat, "rules",
                rulesField, rulesStatus, "Rules"));

        // The fetch is asynchronous and the checks run only when the result arrives, so text the
        // user typed in the meantime is kept rather than overwritten.
        FirebaseRepository.categoryPresets().child(FirebaseRepository.categoryPresetKey(categoryId)).get()
                .addOnSuccessListener(snap -> {
                    // Missing children come back as empty strings through text, which the checks
                    // below treat as nothing saved.
                    String savedDesc = text(snap.child("description").getValue());
                    String savedRules = text(snap.child("rules").getValue());
                    boolean descFilled = !savedDesc.isEmpty() && descField.getText().toString().trim().isEmpty();
                    if (descFilled) descField.setText(savedDesc);
                    // Both sides are compared after trimming: the default with extra surrounding
                    // spaces still counts as untouched, while any change inside it blocks
                    // replacement.
                    String currentRules = rulesField.getText().toString().trim();
                    // Saved rules only replace an empty field or the untouched default rules.
                    boolean safeToReplaceRules = currentRules.isEmpty()
                            || (defaultRules != null && currentRules.equals(defaultRules.trim()));
                    boolean rulesFilled = !savedRules.isEmpty() && safeToReplaceRules;
                    if (rulesFilled) rulesField.setText(savedRules);
                    descStatus.setText(savedDesc.isEmpty()
                            ? "Is category ke liye koi saved description nahi. Likho aur SAVE dabao."
                            : descFilled ? "Saved description laga di gayi hai. Badalni ho to edit karke dobara SAVE karo."
                            : "Saved description hai, par field mein pehle se text tha isliye nahi lagayi.");
                    rulesStatus.setText(savedRules.isEmpty()
                            ? "Is category ke liye koi saved rules nahi (default rules lage hain). Badlo aur SAVE dabao."
                            : rulesFilled ? "Saved rules laga diye gaye hain. Badalne ho to edit karke dobara SAVE karo."
                            : "Saved rules hain, par rules badle hue the isliye nahi lagaye.");
                })
                .addOnFailureListener(e -> {
                    // On failure the fields are left as they are and the buttons keep their
                    // listeners, so saving still works without the loaded values.
                    descStatus.setText("Saved description load nahi ho paayi: " + e.getMessage());
                    rulesStatus.setText("Saved rules load nahi ho paaye: " + e.getMessage());
                });
    }

    private static void save(Context ctx, String categoryId, String cat,
                             String field, EditText input, TextView status, String label) {
        CharSequence raw = input.getText();
        // A null text is saved as empty, and surrounding whitespace is always dropped before
        // writing.
        String content = raw == null ? "" : raw.toString().trim();
        FirebaseRepository.saveCategoryPreset(categoryId, field, content)
                .addOnSuccessListener(v -> {
                    // Empty content is reported as removal, so saving a cleared field is how a
                    // stored preset value is dropped.
                    String msg = content.isEmpty()
                            ? label + " saved list se hata di gayi (" + cat + ")."
                            : label + " " + cat + " ke liye save ho gayi. Agli baar apne aap aa jayegi.";
                    status.setText(msg);
                    FancyText.toast(ctx, msg, Toast.LENGTH_SHORT).show();
                    // The activity log gets a character count rather than the text, for example
                    // 240 characters, or removed for empty content.
                    FirebaseRepository.logActivity("Category " + field + " saved", cat,
                            content.isEmpty() ? "removed" : content.length() + " characters");
                })
                .addOnFailureListener(e -> {
                    String msg = "Save failed: " + e.getMessage();
                    status.setText(msg);
                    FancyText.toast(ctx, msg, Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Null becomes an empty string, and non-string values are turned into text with String.valueOf
     * before trimming.
     */
    private static String text(Object raw) {
        return raw == null ? "" : String.valueOf(raw).trim();
    }

    private static int dp(Context ctx, float v) {
        // Rounds to the nearest pixel: 42dp at density 2.75 gives 115.5 + 0.5 = 116.0, which
        // truncates to 116.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static TextView status(Context ctx) {
        TextView tv = new TextView(ctx);
        tv.setTextSize(11.5f);
        tv.setTextColor(Color.rgb(100, 115, 135));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(ctx, 4);
        tv.setLayoutParams(lp);
        return tv;
    }

    private static MaterialButton saveButton(Context ctx, String text) {
        MaterialButton btn = new MaterialButton(ctx);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextSize(12f);
        btn.setTypeface(null, android.graphics.Typeface.BOLD);
        btn.setTextColor(Color.rgb(24, 92, 175));
        btn.setCornerRadius(dp(ctx, 7));
        btn.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(232, 241, 255)));
        btn.setStrokeColor(ColorStateList.valueOf(Color.rgb(55, 65, 81)));
        btn.setStrokeWidth(dp(ctx, 1));
        btn.setElevation(0);
        btn.setInsetTop(0);
        btn.setInsetBottom(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 42));
        lp.topMargin = dp(ctx, 4);
        lp.bottomMargin = dp(ctx, 6);
        btn.setLayoutParams(lp);
        return btn;
    }
}
