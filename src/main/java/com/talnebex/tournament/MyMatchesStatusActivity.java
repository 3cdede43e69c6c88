/*
 * My matches of one status (the "status" extra: upcoming, ongoing or completed): the tournaments
 * in which the signed-in player holds a slot (tournaments/{id}/participants/{slot}/uid, as the
 * join writes it) whose effective status is that one, live, latest start first. A tap opens the
 * match as a MATCH notification does: a completed one its result, any other its detail screen.
 * MatchHistoryActivity lists the same matches of every status.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.adapter.TournamentAdapter;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.model.Tournament;
import com.talnebex.tournament.util.NotificationRedirect;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The status comes from the intent extra, and a subclass that passes no extra shows every status.
 * The match list is rebuilt from the whole tournaments node each time the node changes.
 */
public class MyMatchesStatusActivity extends BaseActivity {

    /** The status shown, lower case; null shows every status. */
    protected String status;
    /**
     * The adapter is given this same list object. The listener therefore refills the list in place
     * and calls notifyDataSetChanged, and it never hands the adapter a new list.
     */
    private final List<Tournament> shown = new ArrayList<>();
    /**
     * The listener is kept in a field so onDestroy can remove exactly this listener.
     */
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = getIntent().getStringExtra("status");
        LinearLayout column = Page.open(this, status == null ? "Match history" : "My " + status + " matches", false);
        TextView empty = StatusUi.text(this, status == null ? "You have not joined any matches yet."
                : "You have no " + status + " matches.", 14, StatusUi.MUTED, false);
        column.addView(empty);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // A tap builds a MATCH target from the tournament's id and title, so it opens the same way
        // a match notification does.
        TournamentAdapter adapter = new TournamentAdapter(shown, t -> NotificationRedirect.open(this,
                new NotificationRedirect.Target(NotificationRedirect.TYPE_MATCH, t.getId(), t.getTitle())));
        list.setAdapter(adapter);
        // A height of 0 with weight 1 makes the list fill whatever space is left below the
        // empty-state text.
        column.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // When no one is signed in this is null. holdsSlot then never matches, because no string
        // equals null, so the list stays empty.
        String uid = FirebaseAuth.getInstance().getUid();
        listener = new ValueEventListener() {
            @SuppressWarnings("unchecked")
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A live listener delivers the full node on every change, so the list is cleared
                // first to avoid duplicate rows.
                shown.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Object value = child.getValue();
                    // A child that is not a map has no tournament fields. It becomes null and is
                    // skipped.
                    Tournament t = value instanceof Map ? Tournament.fromMap(child.getKey(), (Map<String, Object>) value) : null;
                    // The comparison ignores case, so the extra "upcoming" matches an effective
                    // status of "UPCOMING".
                    if (t != null && holdsSlot(child, uid)
                            && (status == null || status.equalsIgnoreCase(t.getEffectiveStatus()))) shown.add(t);
                }
                // Comparing b before a puts the later start first, so starts of 1700 and 1600 list
                // the 1700 match on top.
                shown.sort((a, b) -> Long.compare(b.getEffectiveStartAt(), a.getEffectiveStartAt()));
                // The empty text is shown or hidden after every refill, so it tracks matches that
                // are added or removed later.
                empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        FirebaseRepository.tournaments().addValueEventListener(listener);
    }

    private static boolean holdsSlot(DataSnapshot tournament, String uid) {
        for (DataSnapshot slot : tournament.child("participants").getChildren()) {
            // String.valueOf also turns a numeric uid into text. A slot with no uid gives "null",
            // which never equals a real uid.
            if (String.valueOf(slot.child("uid").getValue()).equals(uid)) return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops refills of a destroyed screen's views. The null check covers
        // an onCreate that ended before the listener was set.
        if (listener != null) FirebaseRepository.tournaments().removeEventListener(listener);
        super.onDestroy();
    }
}
