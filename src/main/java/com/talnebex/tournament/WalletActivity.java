/*
 * The player's wallet: the balance, live from users/{uid}/wallet/balance; an Add money button that
 * opens AddMoneyActivity (withdrawing is there too); and the coin history from coinHistory/{uid},
 * live, newest first, each entry with its title, amount and status.
 */
package com.talnebex.tournament;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.ArrayList;
import java.util.List;

/**
 * The balance and history listeners are added in onCreate and removed only in onDestroy. They keep
 * updating the views while the activity is stopped in the back stack.
 */
public class WalletActivity extends BaseActivity {

    private DatabaseReference balanceRef;
    private DatabaseReference historyRef;
    private ValueEventListener balanceListener;
    private ValueEventListener historyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = FirebaseAuth.getInstance().getUid();
        LinearLayout column = Page.open(this, "Wallet", true);
        // The label shows "₹0" until the first balance snapshot arrives.
        TextView balance = StatusUi.text(this, "₹0", 28, StatusUi.INK, true);
        column.addView(balance);
        TextView addMoney = StatusUi.button(this, "Add money", StatusUi.BLUE, 0xFFFFFFFF, 0);
        ((LinearLayout.LayoutParams) addMoney.getLayoutParams()).topMargin = StatusUi.dp(this, 12);
        addMoney.setOnClickListener(v -> startActivity(new Intent(this, AddMoneyActivity.class)));
        column.addView(addMoney);
        TextView heading = StatusUi.text(this, "Coin history", 17, StatusUi.INK, true);
        heading.setPadding(0, StatusUi.dp(this, 16), 0, StatusUi.dp(this, 8));
        column.addView(heading);
        LinearLayout history = new LinearLayout(this);
        history.setOrientation(LinearLayout.VERTICAL);
        column.addView(history);

        // Both references are keyed by the uid read above.
        balanceRef = FirebaseRepository.users().child(uid).child("wallet").child("balance");
        balanceListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                Object value = snapshot.getValue();
                // Any non-number value, including a missing one, shows ₹0. A stored 150.7 is cut
                // by longValue to "₹150".
                balance.setText("₹" + (value instanceof Number ? ((Number) value).longValue() : 0));
            }
            // Errors are ignored, so the label keeps whatever it showed last.
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        balanceRef.addValueEventListener(balanceListener);

        historyRef = FirebaseRepository.coinHistory().child(uid);
        historyListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<DataSnapshot> entries = new ArrayList<>();
                // Each change delivers the whole coinHistory/{uid} node, and the list is rebuilt
                // from it.
                for (DataSnapshot entry : snapshot.getChildren()) entries.add(entry);
                // The comparison is reversed, so the newest entry comes first. With timestamps
                // 2000 and 1000, the 2000 entry is shown first. Entries without a numeric
                // timestamp count as 0 and sink to the bottom.
                entries.sort((a, b) -> Long.compare(time(b), time(a)));
                // Clearing first makes each update replace the rows rather than append to them.
                history.removeAllViews();
                for (DataSnapshot entry : entries) history.addView(row(entry));
                if (entries.isEmpty()) history.addView(StatusUi.text(WalletActivity.this,
                        "No coin history yet.", 14, StatusUi.MUTED, false));
            }
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        historyRef.addValueEventListener(historyListener);
    }

    private static long time(DataSnapshot entry) {
        Object value = entry.child("timestamp").getValue();
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * A missing title shows "Coins", a missing amount shows 0 and a missing status shows nothing.
     * An entry with only amount 50 and status "APPROVED" reads "₹50  •  APPROVED".
     */
    private LinearLayout row(DataSnapshot entry) {
        Object title = entry.child("title").getValue();
        Object amount = entry.child("amount").getValue();
        Object status = entry.child("status").getValue();
        return Page.card(this, title == null ? "Coins" : title,
                "₹" + (amount == null ? 0 : amount) + "  •  " + (status == null ? "" : status));
    }

    @Override
    protected void onDestroy() {
        // Each reference is assigned before its listener, so a non-null listener always has its
        // reference set.
        if (balanceListener != null) balanceRef.removeEventListener(balanceListener);
        if (historyListener != null) historyRef.removeEventListener(historyListener);
        super.onDestroy();
    }
}
