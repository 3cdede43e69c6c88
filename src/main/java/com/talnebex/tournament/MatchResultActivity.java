/*
 * One match's result, opened with the "tournamentId" extra: the tournament's title and status,
 * then its rows from joinedUsers/{tournamentId} (as the admin's results table saves them and
 * Publish completes them), most kills first, each with the game name the join saved, kills,
 * placement and the coin request's amount and status. Both are read once.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.model.Tournament;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The page is built from two reads, one after the other. The tournament node is read first. Only
 * when that node holds a map are its joinedUsers rows read, so a missing match shows just the
 * not-found line and never the empty-results line.
 */
public class MatchResultActivity extends BaseActivity {

    /**
     * This is the column Page.open returns. Both read callbacks and showRows append to it, so the
     * title and pill always sit above the player cards.
     */
    private LinearLayout column;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("tournamentId");
        column = Page.open(this, "Match result", true);
        FirebaseRepository.tournaments().child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressWarnings("unchecked")
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                Object value = snapshot.getValue();
                // A missing node gives null, and a plain value is not a Map. In both cases the
                // page shows only the not-found line, and the rows are never requested.
                if (!(value instanceof Map)) {
                    column.addView(StatusUi.text(MatchResultActivity.this, "This match could not be found.",
                            14, StatusUi.MUTED, false));
                    return;
                }
                // The node's key comes from the extra and is passed in as the id, because the
                // stored map is read on its own.
                Tournament t = Tournament.fromMap(id, (Map<String, Object>) value);
                column.addView(StatusUi.text(MatchResultActivity.this,
                        t.getTitle() == null ? "Untitled match" : t.getTitle(), 18, StatusUi.INK, true));
                // WRAP_CONTENT keeps the status pill only as wide as its text instead of
                // stretching across the column.
                column.addView(StatusUi.pill(MatchResultActivity.this, t.getEffectiveStatus(), StatusUi.BLUE,
                        StatusUi.BLUE_TINT), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                // The rows are read only inside the tournament callback, so they are always added
                // after the header.
                FirebaseRepository.joinedUsers(id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(@NonNull DataSnapshot rows) { showRows(rows); }
                    @Override public void onCancelled(@NonNull DatabaseError error) { }
                });
            }
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    private void showRows(DataSnapshot rows) {
        List<DataSnapshot> players = new ArrayList<>();
        // The children come as an Iterable, so they are copied into a list that can be sorted.
        for (DataSnapshot row : rows.getChildren()) players.add(row);
        // Comparing b before a sorts by kills from most to fewest, so rows with 3 and 7 kills show
        // the 7 first. List.sort is stable, so equal kills keep their key order.
        players.sort((a, b) -> Integer.compare(number(b.child("kills")), number(a.child("kills"))));
        for (DataSnapshot row : players) {
            Object name = row.child("gameName").getValue();
            DataSnapshot placement = row.child("placement");
            DataSnapshot request = row.child("coinRequest");
            // For example, 5 kills, placement 2 and a request of 40 with status PENDING give
            // "Kills: 5  •  Placement: #2" and then "Coins: ₹40  •  PENDING" on a second line. The
            // placement part appears only when a placement child exists, and the coins line only
            // when a coinRequest child exists.
            String details = "Kills: " + number(row.child("kills"))
                    + (placement.exists() ? "  •  Placement: #" + number(placement) : "")
                    + (request.exists() ? "\nCoins: ₹" + number(request.child("amount")) + "  •  "
                    + request.child("status").getValue() : "");
            column.addView(Page.card(this, name == null ? "Player" : name, details));
        }
        // This line is checked after the loop, so it appears only when joinedUsers has no children
        // at all.
        if (players.isEmpty()) column.addView(StatusUi.text(this, "Results are not published yet.",
                14, StatusUi.MUTED, false));
    }

    /** Kills and placement may be stored as a number or as numeric text. */
    private static int number(DataSnapshot value) {
        Object raw = value.getValue();
        // A numeric value from the database is read through intValue, so a stored 7 gives 7 and a
        // stored 3.9 gives 3.
        if (raw instanceof Number) return ((Number) raw).intValue();
        try {
            // Text is trimmed before parsing, so " 12 " gives 12. A missing value becomes the text
            // "null", which fails to parse and gives 0, as do "abc" and anything beyond int range.
            return Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
