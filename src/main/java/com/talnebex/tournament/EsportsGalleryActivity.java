/*
 * The esports games gallery: the active game modes from gameModes (only active = false hides
 * one), live and by display order, as image tiles through CategoryImageAdapter, with the number of
 * games at the top. A tap opens the category's matches as the home tab's category list does.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.adapter.CategoryImageAdapter;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.model.GameMode;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One gameModes listener refills modes in place, and the adapter holds that same list. Each change
 * filters, sorts, updates the count, then notifies the adapter.
 */
public class EsportsGalleryActivity extends BaseActivity {

    private final List<GameMode> modes = new ArrayList<>();
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = Page.open(this, "Esports Games", false);
        TextView count = StatusUi.text(this, "0 games", 14, StatusUi.MUTED, true);
        column.addView(count);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        // The extras use the same keys as the home tab's category list, so CategoryMatchesActivity
        // handles both entry points alike.
        CategoryImageAdapter adapter = new CategoryImageAdapter(modes, mode ->
                startActivity(new Intent(this, CategoryMatchesActivity.class)
                        .putExtra("categoryId", mode.getId())
                        .putExtra("categoryTitle", mode.getTitle())), null);
        grid.setAdapter(adapter);
        column.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        listener = new ValueEventListener() {
            @SuppressWarnings("unchecked")
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                modes.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Object value = child.getValue();
                    GameMode mode = value instanceof Map ? GameMode.fromMap(child.getKey(), (Map<String, Object>) value) : null;
                    // Only a boolean false in active hides a mode. A missing active, the string
                    // "false" or 0 all keep it.
                    if (mode != null && !Boolean.FALSE.equals(child.child("active").getValue())) modes.add(mode);
                }
                // List.sort is stable, so modes with equal displayOrder keep the snapshot's child
                // order.
                modes.sort((a, b) -> Integer.compare(a.getDisplayOrder(), b.getDisplayOrder()));
                // For example, one mode gives "1 game" and none gives "0 games".
                count.setText(modes.size() == 1 ? "1 game" : modes.size() + " games");
                adapter.notifyDataSetChanged();
            }
            // A cancelled read leaves the current tiles and count unchanged.
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        FirebaseRepository.gameModes().addValueEventListener(listener);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed from the same gameModes reference it was added to.
        if (listener != null) FirebaseRepository.gameModes().removeEventListener(listener);
        super.onDestroy();
    }
}
