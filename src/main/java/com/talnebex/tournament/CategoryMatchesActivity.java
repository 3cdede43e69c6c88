/*
 * The matches of one category, live: tournaments whose category is this gameModes key or, for
 * tournaments the admin form made, this category's title; a match with a future showAt stays out
 * until that time, and finished matches drop out after the configured show time. A tap opens the
 * match.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.adapter.TournamentAdapter;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.model.Tournament;
import com.talnebex.tournament.util.MatchShowTime;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Two listeners feed one filter: the tournaments listener refills all with this category's
 * tournaments, and the show-time listener only re-runs refilter, which rebuilds shown from all
 * without reading the database again.
 */
public class CategoryMatchesActivity extends BaseActivity {

    private String categoryId;
    private String categoryTitle;
    private final List<Tournament> all = new ArrayList<>();
    /**
     * This is the list object the adapter holds, so refilter clears and refills it in place rather
     * than replacing it.
     */
    private final List<Tournament> shown = new ArrayList<>();
    private TournamentAdapter adapter;
    private TextView empty;
    private ValueEventListener listener;
    private ValueEventListener showTimeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryId = getIntent().getStringExtra("categoryId");
        categoryTitle = getIntent().getStringExtra("categoryTitle");
        LinearLayout column = Page.open(this, categoryTitle == null || categoryTitle.isEmpty()
                ? "Matches" : categoryTitle, false);
        empty = StatusUi.text(this, "No matches in this category yet.", 14, StatusUi.MUTED, false);
        column.addView(empty);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // A tap passes the whole Tournament object as the "tournament" extra, not just its key.
        adapter = new TournamentAdapter(shown, t -> startActivity(
                new Intent(this, TournamentDetailActivity.class).putExtra("tournament", t)));
        list.setAdapter(adapter);
        column.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Registered only after adapter and empty exist, because refilter uses both.
        showTimeListener = MatchShowTime.listen(this::refilter);
        listener = new ValueEventListener() {
            @SuppressWarnings("unchecked")
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                all.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Object value = child.getValue();
                    // Children whose value is not a map, or that fromMap turns into null, are
                    // skipped.
                    Tournament t = value instanceof Map ? Tournament.fromMap(child.getKey(), (Map<String, Object>) value) : null;
                    if (t != null && inCategory(t)) all.add(t);
                }
                refilter();
            }
            // A cancelled read is ignored, so the list keeps whatever it last showed.
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        FirebaseRepository.tournaments().addValueEventListener(listener);
    }

    private boolean inCategory(Tournament t) {
        String id = t.getCategoryId();
        // The gameModes key must match exactly, case included; otherwise the title fallback below
        // decides.
        if (id != null && id.equals(categoryId)) return true;
        // The fallback compares the trimmed title, ignoring case, with the trimmed category id or
        // mode; for example, title "Squad Duel" matches a stored category " squad duel ". With a
        // null or blank title, only the exact key can match.
        return categoryTitle != null && !categoryTitle.trim().isEmpty()
                && (categoryTitle.trim().equalsIgnoreCase(id == null ? "" : id.trim())
                || categoryTitle.trim().equalsIgnoreCase(t.getMode() == null ? "" : t.getMode().trim()));
    }

    private void refilter() {
        shown.clear();
        for (Tournament t : all) if (t.isVisibleBySchedule() && !MatchShowTime.isHidden(t)) shown.add(t);
        empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are detached here; the database one only if it was set.
        MatchShowTime.unlisten(showTimeListener);
        if (listener != null) FirebaseRepository.tournaments().removeEventListener(listener);
        super.onDestroy();
    }
}
