/*
 * Builds the dialogs that let a signed-in player dispute a tournament result, report a tournament
 * problem, or report another player. showChoice is the entry point for tournament screens and
 * routes to the private dispute or report form, while showPlayerReport opens its own form
 * directly. Each form is a vertical layout from form() holding a reason Spinner above an EditText
 * from field(). On submit, the text length is checked with InputValidation, then the selected
 * reason and validated text go to a FirebaseRepository submit call, and a toast shows either
 * success or the failure message; text that fails the check keeps the form open instead.
 */
package com.talnebex.tournament.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talnebex.tournament.R;
import com.talnebex.tournament.data.FirebaseRepository;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Shared report/dispute sheets for match screens. Every submit is guarded by
 * {@link InputValidation} (10–4000 characters) before it reaches the backend.
 */
public final class MatchReports {

    /**
     * Only static helpers live here, so the private constructor blocks instantiation.
     */
    private MatchReports() {}

    /** Show a chooser: raise a result dispute or report a problem. */
    public static void showChoice(Activity activity, String tournamentId, String title) {
        // The two private forms are only reachable through this chooser, so this one check gates
        // both; without a user, a toast is shown and no dialog opens.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            FancyText.toast(activity, "Please sign in first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The negative button closes the dialog with no action, the neutral button opens the
        // report form and the positive button opens the dispute form. The tournament id and title
        // pass through unchanged.
        new FancyText.MaterialBuilder(activity)
                .setTitle("What would you like to do?")
                .setMessage("Raise a dispute if you disagree with the published result, or report a rule violation / problem.")
                .setNegativeButton("CANCEL", null)
                .setNeutralButton("REPORT A PROBLEM", (d, w) -> showReportForm(activity, tournamentId, title))
                .setPositiveButton("RAISE RESULT DISPUTE", (d, w) -> showDisputeForm(activity, tournamentId, title))
                .show();
    }

    /** Report another player (cheating / fake result / abuse / fake account), with validation. */
    public static void showPlayerReport(Activity activity, String reportedUid, String reportedName) {
        // Player reports skip the chooser, so this entry point needs its own sign-in check.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            FancyText.toast(activity, "Please sign in first.", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout form = form(activity);
        // The selection is read only when submit is tapped. String.valueOf yields the label
        // exactly as it is listed in the adapter's array.
        final Spinner reason = new Spinner(activity);
        reason.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Cheating / Hacking", "Fake Result / Wrong Coins", "Abusive Behavior",
                        "Fake Account", "Other"}));
        final EditText description = field(activity, "Kya hua? Detail me likho");
        form.addView(reason);
        form.addView(description);

        // The dialog title joins a fixed prefix and the reported name with a bullet, so a null
        // name shows as the text null.
        submitWhenValid(new FancyText.MaterialBuilder(activity)
                .setTitle("Report \u2022 " + reportedName)
                .setView(form)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("SUBMIT REPORT", null)
                .show(), description, "Please describe the problem in 10\u20134000 characters", () -> {
                    // Sends the reported uid and name, the reason label and the checked text. The
                    // returned task's listeners toast either a confirmation or the exception's
                    // message.
                    FirebaseRepository.submitPlayerReport(reportedUid, reportedName,
                                    String.valueOf(reason.getSelectedItem()), InputValidation.value(description))
                            .addOnSuccessListener(r -> FancyText.toast(activity, "Report submitted. Admin review karega.", Toast.LENGTH_LONG).show())
                            .addOnFailureListener(e -> FancyText.toast(activity, e.getMessage(), Toast.LENGTH_LONG).show());
                });
    }

    /**
     * Dispute form tied to one tournament. It has the same layout and validation as the report
     * forms, but with result-specific reasons.
     */
    private static void showDisputeForm(Activity activity, String tournamentId, String title) {
        LinearLayout form = form(activity);
        final Spinner reason = new Spinner(activity);
        reason.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Wrong Result", "Missing Kills", "Wrong Placement", "Cheating Suspected", "Other"}));
        final EditText description = field(activity, "Describe what happened (attach a screenshot in your ticket if needed)");
        form.addView(reason);
        form.addView(description);

        submitWhenValid(new FancyText.MaterialBuilder(activity)
                .setTitle("Raise a dispute \u2022 " + title)
                .setView(form)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("SUBMIT DISPUTE", null)
                .show(), description, "Please describe the dispute in 10\u20134000 characters", () -> {
                    // A dispute is keyed by the tournament id and carries its title, so the stored
                    // record names the match even without a lookup.
                    FirebaseRepository.submitDispute(tournamentId, title,
                                    String.valueOf(reason.getSelectedItem()), InputValidation.value(description))
                            .addOnSuccessListener(r -> FancyText.toast(activity, "Dispute submitted. Admin will review it.", Toast.LENGTH_LONG).show())
                            .addOnFailureListener(e -> FancyText.toast(activity, e.getMessage(), Toast.LENGTH_LONG).show());
                });
    }

    /**
     * General problem report for a tournament, reached from the neutral chooser button.
     */
    private static void showReportForm(Activity activity, String tournamentId, String title) {
        LinearLayout form = form(activity);
        final Spinner reason = new Spinner(activity);
        reason.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Rule Violation", "Abusive Behavior", "Wrong Result", "Cheating", "Other"}));
        final EditText description = field(activity, "Describe the problem");
        form.addView(reason);
        form.addView(description);

        submitWhenValid(new FancyText.MaterialBuilder(activity)
                .setTitle("Report a problem \u2022 " + title)
                .setView(form)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("SUBMIT REPORT", null)
                .show(), description, "Please describe the problem in 10\u20134000 characters", () -> {
                    // The fixed TOURNAMENT argument ties this report to a tournament id, whereas
                    // player reports go through submitPlayerReport with a uid.
                    FirebaseRepository.submitReport("TOURNAMENT", tournamentId, title,
                                    String.valueOf(reason.getSelectedItem()), InputValidation.value(description))
                            .addOnSuccessListener(r -> FancyText.toast(activity, "Report submitted. Moderators will review it.", Toast.LENGTH_LONG).show())
                            .addOnFailureListener(e -> FancyText.toast(activity, e.getMessage(), Toast.LENGTH_LONG).show());
                });
    }

    /**
     * Replaces the shown dialog's positive click, which would always dismiss: text shorter than 10
     * or longer than 4000 characters gets the field's error and a toast and leaves the form open
     * with what was typed; valid text closes the dialog and runs submit.
     */
    private static void submitWhenValid(AlertDialog dialog, EditText description, String error, Runnable submit) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!InputValidation.length(description, 10, 4000, error)) {
                FancyText.toast(dialog.getContext(), "Please correct the highlighted field.", Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            submit.run();
        });
    }

    /**
     * A vertical orientation puts the spinner above the text field. Padding is 24dp on the sides
     * and 8dp top and bottom, converted to pixels by dp().
     */
    private static LinearLayout form(Activity activity) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int p = dp(activity, 24);
        form.setPadding(p, dp(activity, 8), p, dp(activity, 8));
        return form;
    }

    private static EditText field(Activity activity, String hint) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        // Padding is set after the background because setting a background can replace a view's
        // padding with the drawable's own.
        input.setBackgroundResource(R.drawable.bg_input);
        int pad = dp(activity, 16), padV = dp(activity, 14);
        input.setPadding(pad, padV, pad, padV);
        // Full width so the text box spans the dialog, with 6dp above and below to separate it
        // from the spinner.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(activity, 6);
        lp.bottomMargin = dp(activity, 6);
        input.setLayoutParams(lp);
        return input;
    }

    /**
     * Multiplies by the screen density and rounds to the nearest pixel. For example, 24dp at
     * density 2.75 gives 66 px, and 14dp at density 1.5 gives 21 px.
     */
    private static int dp(Activity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
}
