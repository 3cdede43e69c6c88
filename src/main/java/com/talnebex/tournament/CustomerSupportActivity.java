/*
 * Customer support: the player's own support conversations under support/ (subject, status and
 * the admin's reply), live and newest first, and a button that opens the live chat.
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One listener on a query over support, filtered by the signed-in uid, rebuilds every card on each
 * change. The query is kept in a field so onDestroy detaches the listener from that same query.
 */
public class CustomerSupportActivity extends BaseActivity {

    private Query mine;
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = Page.open(this, "Customer support", true);
        TextView chat = StatusUi.button(this, "Start live chat", StatusUi.BLUE, 0xFFFFFFFF, 0);
        ((LinearLayout.LayoutParams) chat.getLayoutParams()).bottomMargin = StatusUi.dp(this, 12);
        chat.setOnClickListener(v -> startActivity(new Intent(this, SupportChatActivity.class)));
        column.addView(chat);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        column.addView(list);

        String uid = FirebaseAuth.getInstance().getUid();
        // When no user is signed in, the uid is null and is swapped for the empty string so
        // equalTo gets a non-null value.
        mine = FirebaseRepository.support().orderByChild("uid").equalTo(uid == null ? "" : uid);
        listener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Keys are time-ordered, so the reversed children are newest first.
                List<DataSnapshot> items = new ArrayList<>();
                for (DataSnapshot item : snapshot.getChildren()) items.add(item);
                Collections.reverse(items);
                // Each change clears all rows and re-adds them, so a deleted conversation never
                // lingers on screen.
                list.removeAllViews();
                for (DataSnapshot item : items) list.addView(row(item));
                if (items.isEmpty()) list.addView(StatusUi.text(CustomerSupportActivity.this,
                        "No support conversations yet.", 14, StatusUi.MUTED, false));
            }
            // A cancelled read is ignored, and the rows already shown stay.
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        mine.addValueEventListener(listener);
    }

    private LinearLayout row(DataSnapshot item) {
        LinearLayout row = Page.card(this, value(item, "subject", "Support conversation"),
                "Status: " + value(item, "status", "OPEN"));
        String reply = value(item, "reply", "");
        row.addView(StatusUi.text(this, reply.isEmpty() ? "No reply yet." : "Reply: " + reply, 14,
                reply.isEmpty() ? StatusUi.MUTED : StatusUi.INK, false));
        return row;
    }

    /**
     * Returns the fallback when the child is missing or blank after trimming; otherwise it returns
     * the untrimmed string form. For example, a subject of "  " shows "Support conversation", and
     * a numeric status 2 shows "2".
     */
    private static String value(DataSnapshot item, String key, String fallback) {
        Object v = item.child(key).getValue();
        return v == null || String.valueOf(v).trim().isEmpty() ? fallback : String.valueOf(v);
    }

    @Override
    protected void onDestroy() {
        if (listener != null) mine.removeEventListener(listener);
        super.onDestroy();
    }
}
