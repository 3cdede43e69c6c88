/*
 * Lets the user pick or type a top-up amount, creates a UPI payment order through ZapUpiClient and
 * opens the returned payment page. It tries a warmed-up Custom Tab first and falls back to a plain
 * ACTION_VIEW browser intent. The order id is saved in the "wallet" preferences before the page
 * opens. Every onResume then asks the server for that order's status and clears the saved id only
 * on a final "credited" or "failed" result. Meanwhile a live database listener keeps the shown
 * balance current, and WithdrawDialog receives the latest balance. selectedAmount and the
 * custom-amount field together decide the amount: typed text wins, otherwise the selected chip is
 * used.
 */
package com.talnebex.tournament;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.FancyText;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Add Money screen. Creates a UPI order, then opens the payment page in an in-app Custom Tab
 *  (with a fallback to a normal external browser so the page always opens). It verifies the
 *  order when the user returns. */
public class AddMoneyActivity extends BaseActivity {

    /**
     * Preferences file that holds the pending order id, so the id persists even if this activity
     * is destroyed while the payment page is open.
     */
    private static final String WALLET_PREFS = "wallet";
    private static final String PREF_PENDING_ORDER_ID = "pending_order_id";

    /** Quick-pick amounts. */
    private static final int[] AMOUNTS = {10, 20, 50, 100, 200, 500};
    /** User-entered amount limits (rupees). */
    public static final int MIN_AMOUNT = 10;
    public static final int MAX_AMOUNT = 10000;

    /**
     * Holds the chip amount currently chosen; 0 means no chip is selected because the custom field
     * has text.
     */
    private int selectedAmount = AMOUNTS[0];

    private TextView balancePill;
    private TextView balanceHero;
    private TextView balanceWithdraw;
    private TextView amountError;
    private TextView proceedText;
    private EditText customAmount;
    private View inputBox;
    private View proceedButton;
    /**
     * Last balance received from the database; it starts at 0 and is shown formatted before the
     * first read arrives.
     */
    private long balance;
    private ValueEventListener balanceListener;
    private final List<View> amountChips = new ArrayList<>();

    // ── Custom Tabs warm-up state ───────────────────────────────────────────────────────────────
    private CustomTabsServiceConnection customTabsConnection;
    private CustomTabsSession customTabsSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drawing edge to edge makes the root receive the system-bar and keyboard insets handled
        // just below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_add_money);

        View root = findViewById(R.id.am_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the navigation bar and the keyboard, so when the
            // keyboard is open (e.g. 800 px against 48 px), the input and proceed button are
            // pushed above it.
            v.setPadding(0, sys.top, 0, Math.max(sys.bottom, ime.bottom));
            return insets;
        });

        // Both warm-ups start before the user taps proceed, so order creation and tab launch have
        // less setup left to do.
        ZapUpiClient.warmUp();
        warmUpCustomTabs();

        balancePill = findViewById(R.id.am_balance_pill);
        balanceHero = findViewById(R.id.am_balance_hero);
        balanceWithdraw = findViewById(R.id.am_balance_withdraw);
        amountError = findViewById(R.id.am_amount_error);
        proceedText = findViewById(R.id.am_proceed_text);
        customAmount = findViewById(R.id.am_custom_amount);
        inputBox = findViewById(R.id.am_input_box);
        proceedButton = findViewById(R.id.am_proceed);
        findViewById(R.id.am_back).setOnClickListener(v -> finish());

        buildAmountChips();
        setupCustomAmount();
        renderBalance();
        // renderBalance first shows 0 so the three balance labels are never blank, and the
        // listener then overwrites it.
        loadWalletBalance();

        proceedButton.setOnClickListener(v -> onProceed());

        findViewById(R.id.am_withdraw)
                .setOnClickListener(v -> WithdrawDialog.show(this, balance));
    }

    private void buildAmountChips() {
        LinearLayout row1 = findViewById(R.id.am_amount_row_1);
        LinearLayout row2 = findViewById(R.id.am_amount_row_2);
        LayoutInflater inflater = LayoutInflater.from(this);

        int margin = dp(3);
        for (int i = 0; i < AMOUNTS.length; i++) {
            // (6 + 1) / 2 = 3 puts indices 0–2 in the first row and 3–5 in the second; with an odd
            // count such as 5, the first row takes the extra chip.
            LinearLayout row = i < (AMOUNTS.length + 1) / 2 ? row1 : row2;
            View chip = inflater.inflate(R.layout.item_add_money_amount, row, false);
            // A zero width with weight 1 shares each row's width evenly among its chips; the
            // height is 40 dp converted to pixels.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1f);
            lp.setMargins(margin, margin, margin, margin);
            chip.setLayoutParams(lp);
            final int amount = AMOUNTS[i];
            ((TextView) chip.findViewById(R.id.am_chip_text)).setText("🪙 " + amount);
            chip.setOnClickListener(v -> {
                // Clearing the text fires onTextChanged first, which may reselect the first chip,
                // and selectAmount(amount) then overrides that with the chip that was tapped.
                customAmount.setText("");
                customAmount.clearFocus();
                hideKeyboard();
                selectAmount(amount);
            });
            row.addView(chip);
            // amountChips is filled in AMOUNTS order, and selectAmount relies on index i of the
            // list matching AMOUNTS[i].
            amountChips.add(chip);
        }
        selectAmount(AMOUNTS[0]);
    }

    /**
     * Passing a value that is not in AMOUNTS, such as 0, deselects every chip and hides every
     * check mark.
     */
    private void selectAmount(int amount) {
        selectedAmount = amount;
        for (int i = 0; i < amountChips.size(); i++) {
            View chip = amountChips.get(i);
            boolean on = AMOUNTS[i] == amount;
            chip.setSelected(on);
            chip.findViewById(R.id.am_check).setVisibility(on ? View.VISIBLE : View.GONE);
        }
        hideAmountError();
        updateProceedLabel();
    }

    private void setupCustomAmount() {
        customAmount.setOnFocusChangeListener((v, hasFocus) -> inputBox.setSelected(hasFocus));
        customAmount.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            customAmount.clearFocus();
            return true;
        });
        customAmount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    // While the field has text, selectedAmount is 0, so no chip looks chosen and
                    // currentAmount uses the typed value; once the field is emptied, the first
                    // chip (10) is selected again.
                    selectAmount(0);
                } else if (selectedAmount <= 0) {
                    selectAmount(AMOUNTS[0]);
                }
                hideAmountError();
                updateProceedLabel();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Typed text takes priority over the chip; text that is not a whole number, or that is too
     * large for an int, returns -1, which fails the minimum check in onProceed.
     */
    private int currentAmount() {
        String raw = customAmount.getText().toString().trim();
        if (raw.isEmpty()) return selectedAmount;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private boolean isValidAmount(int amount) {
        return amount >= MIN_AMOUNT && amount <= MAX_AMOUNT;
    }

    private void updateProceedLabel() {
        int amount = currentAmount();
        // The amount is added to the label only when it is within 10–10000, e.g. "PROCEED TO PAY
        // ₹250", and the plain label is shown otherwise.
        proceedText.setText(isValidAmount(amount)
                ? "PROCEED TO PAY  ₹" + amount
                : "PROCEED TO PAY");
    }

    private void showAmountError(String message) {
        amountError.setText(message);
        amountError.setVisibility(View.VISIBLE);
    }

    private void hideAmountError() {
        amountError.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(customAmount.getWindowToken(), 0);
    }

    private void onProceed() {
        int amount = currentAmount();
        // Both bounds are checked separately so the user sees which limit was broken; -1 from
        // unparsable text reports the minimum.
        if (amount < MIN_AMOUNT) {
            showAmountError("Minimum amount is ₹" + MIN_AMOUNT);
            return;
        }
        if (amount > MAX_AMOUNT) {
            showAmountError("Maximum amount is ₹" + MAX_AMOUNT);
            return;
        }
        hideKeyboard();
        startPayment(amount);
    }

    // ── Build the order and open the payment page ─────────────────────────────────────────────

    private void startPayment(int amount) {
        if (!isValidAmount(amount)) {
            showAmountError("Enter an amount between ₹" + MIN_AMOUNT + " and ₹" + MAX_AMOUNT);
            return;
        }
        // The button stays disabled until the order fails, the page cannot open, or the activity
        // resumes after the payment page.
        setProceedEnabled(false);
        toast(getString(R.string.wallet_creating_order));

        // An empty string is sent when no phone number has been saved in the "profile"
        // preferences.
        String mobile = getSharedPreferences("profile", MODE_PRIVATE).getString("phone", "");
        ZapUpiClient.createOrder(amount, mobile, new ZapUpiClient.Callback() {
            @Override public void onSuccess(String paymentUrl, String orderId) {
                // Remember the order so we can verify it when the user returns to the app.
                getSharedPreferences(WALLET_PREFS, MODE_PRIVATE)
                        .edit().putString(PREF_PENDING_ORDER_ID, orderId).apply();
                // The id is stored before the page opens, so the next onResume can check the order
                // even when the tab is closed without finishing payment.
                openInCustomTab(paymentUrl);
            }

            @Override public void onError(String message) {
                setProceedEnabled(true);
                new FancyText.AppCompatBuilder(AddMoneyActivity.this)
                        .setTitle("Could not open payment page")
                        .setMessage(message == null ? "Something went wrong. Please try again."
                                : message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    private void setProceedEnabled(boolean enabled) {
        proceedButton.setEnabled(enabled);
        proceedButton.setAlpha(enabled ? 1f : 0.6f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming after the payment page re-enables the button that startPayment disabled, and
        // this also runs on the first resume, where it has no visible effect.
        setProceedEnabled(true);
        verifyPendingOrderIfAny();
    }

    /** If the user started a payment and has now come back, confirm the order result with the
     *  server, show the right message and clear the pending order once it is final. */
    private void verifyPendingOrderIfAny() {
        SharedPreferences prefs = getSharedPreferences(WALLET_PREFS, MODE_PRIVATE);
        String orderId = prefs.getString(PREF_PENDING_ORDER_ID, null);
        if (orderId == null) return;

        ZapUpiClient.verifyOrder(orderId, new ZapUpiClient.VerifyCallback() {
            @Override public void onResult(String status) {
                // Only "credited" and "failed" count as final; any other status keeps the id
                // stored, so each later resume asks again.
                if ("credited".equals(status) || "failed".equals(status)) {
                    // Terminal result — stop tracking this order.
                    prefs.edit().remove(PREF_PENDING_ORDER_ID).apply();
                    if ("credited".equals(status)) {
                        toast(getString(R.string.wallet_add_success));
                    }
                }
                // Any other status → keep the order pending.
            }

            @Override public void onError(String message) {
                // Keep the pending order and check again on the next resume.
            }
        });
    }

    // ── Custom Tabs warm-up ─────────────────────────────────────────────────────────────────────

    private void warmUpCustomTabs() {
        try {
            // A null package means no installed browser offers the Custom Tabs service, so there
            // is nothing to bind and later launches use a session-less builder or the fallback.
            String pkg = CustomTabsClient.getPackageName(this, null);
            if (pkg == null) return;
            customTabsConnection = new CustomTabsServiceConnection() {
                @Override public void onCustomTabsServiceConnected(
                        ComponentName name, CustomTabsClient client) {
                    client.warmup(0L);
                    // The session is kept so that openInCustomTab can pre-load the URL and build
                    // the intent on the warmed-up connection; it is cleared on disconnect so a
                    // dead session is not used.
                    customTabsSession = client.newSession(null);
                }

                @Override public void onServiceDisconnected(ComponentName name) {
                    customTabsSession = null;
                }
            };
            CustomTabsClient.bindCustomTabsService(this, pkg, customTabsConnection);
        } catch (Exception ignored) {
            // Custom Tabs not available on this device — openInCustomTab falls back automatically.
        }
    }

    // ── Open the payment page ─────────────────────────────────────────────────────────────────

    private void openInCustomTab(String url) {
        try {
            // The session is set asynchronously once the service connects, so a payment that
            // starts before that falls through to the plain builder.
            if (customTabsSession != null) {
                customTabsSession.mayLaunchUrl(Uri.parse(url), null, null);
            }

            CustomTabColorSchemeParams colors = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(0xFF5B3DF5)
                    .build();

            CustomTabsIntent.Builder builder = customTabsSession != null
                    ? new CustomTabsIntent.Builder(customTabsSession)
                    : new CustomTabsIntent.Builder();

            CustomTabsIntent intent = builder
                    .setDefaultColorSchemeParams(colors)
                    .setShowTitle(true)
                    .build();

            intent.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            // Custom tab failed — fall back to default browser so payment can open
            try {
                // Any failure of the Custom Tab launch leads to an ordinary view intent, so a
                // browser without Custom Tabs support can still open the page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception browserEx) {
                // When no app can open the page at all, the button is re-enabled here, because no
                // resume from the payment page will follow.
                setProceedEnabled(true);
                toast("Could not open payment page");
            }
        }
    }

    // ── Wallet balance ────────────────────────────────────────────────────────────────────────

    private void loadWalletBalance() {
        FirebaseUser user = FirebaseRepository.currentUser();
        if (user == null) return;

        balanceListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                Long value = snapshot.getValue(Long.class);
                // A missing balance node reads as null and is shown as 0.
                balance = value == null ? 0L : value;
                renderBalance();
            }

            @Override public void onCancelled(@NonNull DatabaseError error) {
                toast("Could not load wallet balance.");
            }
        };
        DatabaseReference balanceRef = FirebaseRepository.users().child(user.getUid())
                .child("wallet").child("balance");
        balanceRef.addValueEventListener(balanceListener);
    }

    private void renderBalance() {
        // With Locale.US, 12345 becomes "12,345" whatever the device locale.
        String formatted = String.format(Locale.US, "%,d", balance);
        balancePill.setText(formatted);
        balanceHero.setText(formatted);
        balanceWithdraw.setText(formatted);
    }

    @Override
    protected void onDestroy() {
        FirebaseUser user = FirebaseRepository.currentUser();
        if (user != null && balanceListener != null) {
            // The listener is removed through a fresh reference to the same path, so the live
            // updates stop once this screen is destroyed.
            FirebaseRepository.users().child(user.getUid()).child("wallet").child("balance")
                    .removeEventListener(balanceListener);
        }
        if (customTabsConnection != null) {
            // Unbinding can throw if the service was never bound or is already gone; the fields
            // are cleared either way.
            try { unbindService(customTabsConnection); } catch (Exception ignored) {}
            customTabsConnection = null;
            customTabsSession = null;
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Multiplying by the screen density and truncating gives pixels, e.g. dp(40) at density
        // 2.75 is 110 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        FancyText.toast(this, message, Toast.LENGTH_LONG).show();
    }
}
