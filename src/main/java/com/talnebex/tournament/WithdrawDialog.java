/*
 * Runs a withdrawal bottom sheet. The static show method inflates the layout and wires every
 * listener as a lambda that captures the views and the balance passed in, then returns once the
 * dialog is on screen. As the user types, validateAmount and validateUpi decide whether the
 * request button is enabled. On click they run again, and their errors appear inline through
 * setFieldError and as a toast. A valid click locks the form with setLoading, blocks dismissal and
 * calls WithdrawalApiClient.requestWithdrawal; success dismisses the sheet, while failure unlocks
 * the form and restores dismissal.
 */
package com.talnebex.tournament;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnebex.tournament.util.FancyText;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;

/**
 * "Request Withdrawal" bottom sheet. Validates the amount and UPI ID, sends the
 * request to the server and, on success, dismisses itself and shows a toast.
 */
public final class WithdrawDialog {

    /**
     * matches() must cover the whole string: two or more letters, digits, dots, underscores or
     * hyphens, one @, then two or more letters only, so "ab@bank" passes while "a@bank" and
     * "name@ok1" fail.
     */
    private static final String UPI_PATTERN = "[a-zA-Z0-9._\\-]{2,}@[a-zA-Z]{2,}";

    /**
     * Never instantiated; show is the only entry point.
     */
    private WithdrawDialog() {}

    /**
     * Every listener below captures currentBalance, so the limits enforced stay the same for the
     * life of this sheet even if the real balance changes while it is open.
     */
    public static void show(Activity activity, long currentBalance) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity, com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog);
        View sheet = LayoutInflater.from(activity).inflate(R.layout.dialog_withdraw_bottom_sheet, null, false);
        dialog.setContentView(sheet);

        if (dialog.getWindow() != null) {
            // Resizes the window for the soft keyboard so the inputs and buttons in the sheet are
            // laid out above it rather than behind it.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Keep the sheet fully expanded; the collapsed state is skipped.
        BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        TextView balanceView = sheet.findViewById(R.id.withdraw_sheet_balance);
        EditText amountInput = sheet.findViewById(R.id.withdraw_sheet_amount);
        TextView amountError = sheet.findViewById(R.id.withdraw_sheet_amount_error);

        TextView chip25 = sheet.findViewById(R.id.withdraw_chip_25);
        TextView chip50 = sheet.findViewById(R.id.withdraw_chip_50);
        TextView chipAll = sheet.findViewById(R.id.withdraw_chip_max);

        EditText upiInput = sheet.findViewById(R.id.withdraw_sheet_upi);
        TextView upiError = sheet.findViewById(R.id.withdraw_sheet_upi_error);
        View closeButton = sheet.findViewById(R.id.withdraw_sheet_close);
        View cancelButton = sheet.findViewById(R.id.withdraw_sheet_cancel);
        FrameLayout requestButton = sheet.findViewById(R.id.withdraw_sheet_request);
        TextView requestText = sheet.findViewById(R.id.withdraw_sheet_request_text);
        ProgressBar progress = sheet.findViewById(R.id.withdraw_sheet_request_progress);

        balanceView.setText("Winning balance: ₹" + currentBalance);

        // Force expanded state when a field gains focus.
        android.view.View.OnFocusChangeListener expandOnFocus = (v, hasFocus) -> {
            if (hasFocus) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        };
        // Expansion is requested here while building, again once the dialog is shown, and again on
        // every field focus through expandOnFocus.
        dialog.setOnShowListener(d -> behavior.setState(BottomSheetBehavior.STATE_EXPANDED));

        // Quick amount chips fill the field; user can still edit
        View.OnClickListener chipClick = v -> {
            long amt;
            if (v == chip25) amt = Math.round(currentBalance * 0.25);
            else if (v == chip50) amt = Math.round(currentBalance * 0.5);
            else amt = currentBalance;
            // Raises the chip amount to the ₹50 minimum, capped at the balance. With balance 120,
            // the 25% chip gives round(30.0)=30 and then max(30, 50)=50. With balance 30 it gives
            // 8 and then 30, which validation still rejects as below 50. With balance 0 it stays
            // 0.
            amt = Math.max(amt, currentBalance > 0 ? Math.min(50, currentBalance) : 0);
            amountInput.setText(String.valueOf(amt));
            // Puts the cursor after the filled number so further typing appends to it.
            amountInput.setSelection(amountInput.getText().length());
        };
        chip25.setOnClickListener(chipClick);
        chip50.setOnClickListener(chipClick);
        chipAll.setOnClickListener(chipClick);

        // Live validation -> enable/disable the main request button
        Runnable revalidate = () -> {
            String err = validateAmount(amountInput.getText().toString().trim(), currentBalance);
            boolean okUpi = validateUpi(upiInput.getText().toString().trim()) == null;
            // The button is enabled only when both fields pass; otherwise it is dimmed to 0.45
            // alpha.
            boolean ready = err == null && okUpi;
            requestButton.setEnabled(ready);
            requestButton.setAlpha(ready ? 1f : 0.45f);
        };
        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) { revalidate.run(); }
        };
        amountInput.addTextChangedListener(watcher);
        upiInput.addTextChangedListener(watcher);
        // Runs once up front so the button starts disabled for the empty fields, before any text
        // change has fired the watcher.
        revalidate.run();

        amountInput.setOnFocusChangeListener((v, hasFocus) -> {
            expandOnFocus.onFocusChange(v, hasFocus);
            // Focusing a field clears its inline error; the live check never sets errors, only a
            // request click does.
            if (hasFocus) setFieldError(amountInput, amountError, null);
        });
        upiInput.setOnFocusChangeListener((v, hasFocus) -> {
            expandOnFocus.onFocusChange(v, hasFocus);
            if (hasFocus) setFieldError(upiInput, upiError, null);
        });

        FancyText.attach(dialog);

        dialog.show();

        // Focus the amount field once the dialog is shown
        amountInput.requestFocus();

        closeButton.setOnClickListener(v -> dialog.dismiss());
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        upiInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) {
                // performClick calls the listener even while the button is disabled, so Done or
                // Enter still runs full validation and shows the errors.
                requestButton.performClick();
                return true;
            }
            return false;
        });

        requestButton.setOnClickListener(v -> {
            String amountText = amountInput.getText().toString().trim();
            String upi = upiInput.getText().toString().trim();
            // Validation runs again here rather than relying on the enabled state, because
            // keyboard submission reaches this listener too. Both inline errors are shown, but
            // when both fields fail only the amount message is toasted.
            String amtErr = validateAmount(amountText, currentBalance);
            String upiErr = validateUpi(upi);
            setFieldError(amountInput, amountError, amtErr);
            setFieldError(upiInput, upiError, upiErr);
            if (amtErr != null) { toast(activity, amtErr); return; }
            if (upiErr != null) { toast(activity, upiErr); return; }

            // Cannot throw: validateAmount has just parsed this same trimmed text without error.
            int amount = Integer.parseInt(amountText);
            setLoading(true, requestButton, requestText, progress, cancelButton, closeButton, amountInput, upiInput);
            // Stops back-press and outside taps from closing the sheet while the call is in
            // flight; onError turns this back on.
            dialog.setCancelable(false);
            // The client posts both callbacks to the main thread, so they can touch the views
            // directly.
            WithdrawalApiClient.requestWithdrawal(amount, upi, new WithdrawalApiClient.SimpleCallback() {
                @Override public void onSuccess(JSONObject result) {
                    toast(activity, "Withdrawal request submitted");
                    dialog.dismiss();
                }
                @Override public void onError(String message) {
                    setLoading(false, requestButton, requestText, progress, cancelButton, closeButton, amountInput, upiInput);
                    dialog.setCancelable(true);
                    toast(activity, message);
                }
            });
        });
    }

    /**
     * Returns null when valid, or else the message to show. Text outside int range, such as
     * "99999999999", fails parseInt and gets the invalid-amount message. A valid amount lies
     * between 50 and the balance, so with a balance of 40 no amount passes.
     */
    private static String validateAmount(String amountText, long currentBalance) {
        if (amountText.isEmpty()) return "Enter an amount";
        int amount;
        try { amount = Integer.parseInt(amountText); } catch (Exception e) { return "Enter a valid amount"; }
        if (amount < 50) return "Minimum withdrawal is ₹50";
        if (amount > currentBalance) return "You only have ₹" + currentBalance + " available";
        return null;
    }

    /**
     * Null means valid; empty input gets its own prompt before the pattern test.
     */
    private static String validateUpi(String upi) {
        if (upi.isEmpty()) return "Enter your UPI ID";
        if (!upi.matches(UPI_PATTERN)) return "Enter a valid UPI ID (e.g. name@bank)";
        return null;
    }

    /**
     * A null message hides the error text and restores the normal background; any other message is
     * shown and the field switches to the error background.
     */
    private static void setFieldError(EditText input, TextView errorView, String message) {
        if (message == null) {
            errorView.setVisibility(View.GONE);
            input.setBackgroundResource(R.drawable.wv_bg_input);
        } else {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
            input.setBackgroundResource(R.drawable.wv_bg_input_error);
        }
    }

    /**
     * With true, swaps the request label for the spinner and disables every control so the form
     * cannot change or close mid-request. With false, reverses all of it and re-enables the
     * request button without rechecking the fields; the live check next runs on a text change.
     */
    private static void setLoading(boolean loading, FrameLayout requestButton, TextView requestText,
                                   ProgressBar progress, View cancelButton, View closeButton,
                                   EditText amountInput, EditText upiInput) {
        requestButton.setEnabled(!loading);
        requestButton.setAlpha(loading ? 0.7f : 1f);
        requestText.setVisibility(loading ? View.GONE : View.VISIBLE);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        cancelButton.setEnabled(!loading);
        closeButton.setEnabled(!loading);
        amountInput.setEnabled(!loading);
        upiInput.setEnabled(!loading);
    }

    /** Shows a long styled toast. */
    private static void toast(Activity activity, String message) {
        FancyText.toast(activity, message, android.widget.Toast.LENGTH_LONG).show();
    }
}
