/*
 * The notifications inbox: the stored broadcasts, newest first; a tap opens the place the
 * notification points to.
 */
package com.talnebex.tournament;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.NotificationRedirect;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The inbox is filled by one read when the screen is created, so notifications that arrive while
 * it is open appear only after it is opened again.
 */
public class NotificationsActivity extends BaseActivity {

    /** Opens the inbox; a context that is not an Activity starts it in a new task. */
    public static void openAll(Context context) {
        Intent intent = new Intent(context, NotificationsActivity.class);
        // Starting an activity from an application or receiver context needs
        // FLAG_ACTIVITY_NEW_TASK, because such a context has no task to start it in. An Activity
        // context starts the inbox in its own task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = Page.open(this, "Notifications", true);
        FirebaseRepository.notifications().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Keys are time-ordered, so the reversed children are newest first.
                List<DataSnapshot> items = new ArrayList<>();
                for (DataSnapshot item : snapshot.getChildren()) items.add(item);
                // Reversing the list after the keys are read in order puts the last-added
                // notification at the top.
                Collections.reverse(items);
                for (DataSnapshot item : items) column.addView(row(item));
                // This is checked after the rows are added, so the empty line appears only when
                // the node has no children.
                if (items.isEmpty()) column.addView(StatusUi.text(NotificationsActivity.this,
                        "No notifications yet.", 14, StatusUi.MUTED, false));
            }
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    private LinearLayout row(DataSnapshot item) {
        // The title and description are passed in as raw values, and a missing child gives null.
        LinearLayout row = Page.card(this, item.child("title").getValue(), item.child("description").getValue());
        // The redirect target is worked out once, when the row is built, and is not looked up
        // again at tap time.
        NotificationRedirect.Target target = NotificationRedirect.fromSnapshot(item);
        row.setOnClickListener(v -> NotificationRedirect.open(this, target));
        return row;
    }
}
