/*
 * Shows an admin a searchable list of every tournament stored in Firebase, and lets them open,
 * delete or bulk-delete matches. onCreate builds the whole view tree in code and then attaches a
 * value listener to the tournaments node. Each snapshot refills everything, and applyFilter
 * derives results from it. The search box calls applyFilter again on each keystroke. The adapter
 * holds the results list itself, so every change to that list is made in place and then announced
 * with notifyDataSetChanged. Deletions are not removed locally; the listener's next snapshot
 * refreshes the list.
 */
package com.talnebex.tournament;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnebex.tournament.adapter.TournamentAdapter;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.model.Tournament;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.FullScreenDialog;
import com.talnebex.tournament.util.MatchNumber;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MatchSearchActivity extends BaseActivity {

    /**
     * Every tournament parsed from the latest snapshot, unfiltered; it is replaced wholesale on
     * each onDataChange.
     */
    private final List<Tournament> everything = new ArrayList<>();
    /**
     * The filtered, sorted subset on screen. The same instance is passed to TournamentAdapter, so
     * it must only be cleared and refilled, never reassigned.
     */
    private final List<Tournament> results = new ArrayList<>();

    private TournamentAdapter adapter;
    private EditText input;
    private TextView summary;
    private TextView empty;
    /**
     * Stays null when Firebase is not ready, which tells onDestroy there is nothing to detach.
     */
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before listen, because a snapshot can call applyFilter, which
        // writes to summary, empty and adapter.
        buildScreen();
        listen();
    }

    private void buildScreen() {
        int bg = getColor(R.color.home_bg);
        int text = getColor(R.color.text_primary);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(bg);
        // Pads the root by the system bar insets so the header and list are not drawn under the
        // status or navigation bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(screen, (v, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(system.left, system.top, system.right, system.bottom);
            return insets;
        });

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(12), dp(12), dp(8));
        TextView back = text("‹", 28, text, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back");
        back.setBackgroundResource(R.drawable.bg_category_back);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = text("Search Match", 18, text, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.leftMargin = dp(12);
        top.addView(title, titleParams);
        screen.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        input = new EditText(this);
        input.setHint("Search #hash, match name or category");
        input.setHintTextColor(Color.rgb(120, 130, 145));
        input.setTextColor(text);
        input.setTextSize(14.5f);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(Color.WHITE);
        sbg.setCornerRadius(dp(10));
        sbg.setStroke(dp(1), 0xFF9CC5F5);
        input.setBackground(sbg);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { applyFilter(); }
        });
        // Returning false leaves the keyboard's default handling of the search action in place;
        // the filter has already run from afterTextChanged.
        input.setOnEditorActionListener((v, actionId, event) -> { applyFilter(); return false; });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.setMargins(dp(12), dp(4), dp(12), dp(4));
        screen.addView(input, searchParams);

        TextView autoDelete = text("AUTO DELETE COMPLETED (listed matches)", 12.5f, 0xFFD92D20, true);
        autoDelete.setGravity(Gravity.CENTER);
        autoDelete.setPadding(dp(12), dp(11), dp(12), dp(11));
        GradientDrawable delBg = new GradientDrawable();
        delBg.setColor(0xFFFFF1F0);
        delBg.setCornerRadius(dp(10));
        delBg.setStroke(dp(1), 0xFFD92D20);
        autoDelete.setBackground(delBg);
        autoDelete.setOnClickListener(v -> confirmAutoDeleteCompleted());
        LinearLayout.LayoutParams delParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        delParams.setMargins(dp(12), dp(2), dp(12), dp(4));
        screen.addView(autoDelete, delParams);

        summary = text("", 11.5f, getColor(R.color.text_secondary), false);
        summary.setPadding(dp(14), dp(2), dp(14), dp(4));
        screen.addView(summary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        empty = text("", 14, getColor(R.color.text_secondary), false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(32), 0, dp(32), 0);

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setClipToPadding(false);
        list.setPadding(0, dp(4), 0, dp(12));
        // Tapping a row opens the control center with the tournament's id and title as extras.
        adapter = new TournamentAdapter(results, tournament -> {
            Intent intent = new Intent(this, TournamentControlCenterActivity.class);
            intent.putExtra("tournamentId", tournament.getId());
            intent.putExtra("title", tournament.getTitle());
            startActivity(intent);
        });
        adapter.setJoinButtonText("MANAGE MATCH");
        adapter.setOnDeleteClick(this::confirmDelete);
        adapter.setShowLiveStrip(false);
        list.setAdapter(adapter);

        FrameLayout body = new FrameLayout(this);
        body.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Zero height with weight 1 makes the body fill whatever height the header, search box,
        // button and summary leave. The empty message is layered centred over the list.
        screen.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(screen);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }

    private void listen() {
        // When Firebase is not ready the screen stays empty, and listener stays null.
        if (!FirebaseRepository.isReady(this)) {
            toast("Live match data is unavailable right now.");
            return;
        }
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The full child set arrives on every change, so the old contents are dropped
                // rather than merged.
                everything.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    // A child whose value is not a map, or that fromMap cannot parse, throws and
                    // is skipped, as is a null result. One bad record therefore never blocks the
                    // rest of the list.
                    try {
                        Tournament tournament = Tournament.fromMap(child.getKey(),
                                (Map) child.getValue());
                        if (tournament != null) everything.add(tournament);
                    } catch (RuntimeException ignored) {}
                }
                applyFilter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                toast("Could not load matches: " + error.getMessage());
            }
        };
        FirebaseRepository.tournaments().addValueEventListener(listener);
    }

    /**
     * Rules:
     *  - empty query -> everything
     *  - query that is digits / "#digits" -> match the number-only code part (so #1234 finds 11234)
     *  - anything else -> title / category contains, or exact id
     */
    private void applyFilter() {
        results.clear();
        // A null input is treated as an empty query, which lists everything.
        String raw = input == null ? "" : input.getText().toString().trim();
        String digits = raw.replaceAll("[^0-9]", "");
        // The search counts as numeric only when the text has at least one digit and nothing
        // besides '#', digits and whitespace. For "#12 34", digits is "1234" and the search is
        // numeric. For "abc1", the letters remain, so it falls through to the text match with
        // needle "abc1".
        boolean numericSearch = !digits.isEmpty() && raw.replaceAll("[#0-9\\s]", "").isEmpty();
        String needle = raw.toLowerCase(Locale.ROOT);
        Set<String> categories = new LinkedHashSet<>();
        for (Tournament tournament : everything) {
            boolean match;
            if (raw.isEmpty()) {
                match = true;
            } else if (numericSearch) {
                // The digits are compared by containment against whatever MatchNumber.fromId
                // derives from the id, not against the raw id.
                match = MatchNumber.fromId(tournament.getId()).contains(digits);
            } else {
                // Title and mode are matched as case-insensitive substrings, while the id must
                // equal the whole lowercased query. A partial id therefore finds nothing unless it
                // also appears in a title or mode.
                match = (tournament.getTitle() != null
                                && tournament.getTitle().toLowerCase(Locale.ROOT).contains(needle))
                        || (tournament.getMode() != null
                                && tournament.getMode().toLowerCase(Locale.ROOT).contains(needle))
                        || (tournament.getId() != null
                                && tournament.getId().toLowerCase(Locale.ROOT).equals(needle));
            }
            if (match) {
                results.add(tournament);
                // Categories are collected only from matching rows, trimmed, and kept in
                // first-seen order from everything. Duplicates that differ only in surrounding
                // spaces collapse, but different letter case stays separate.
                if (tournament.getMode() != null && !tournament.getMode().trim().isEmpty()) {
                    categories.add(tournament.getMode().trim());
                }
            }
        }
        // Sorts by ascending effective start time, with rows whose time is zero or negative at the
        // end. For example, start times 500, 0 and 200 order as 200, 500, 0. Collections.sort is
        // stable, so rows without a time keep their order from everything.
        Collections.sort(results, (a, b) -> {
            long ta = a.getEffectiveStartAt();
            long tb = b.getEffectiveStartAt();
            if (ta <= 0 && tb <= 0) return 0;
            if (ta <= 0) return 1;
            if (tb <= 0) return -1;
            return Long.compare(ta, tb);
        });
        // With no results the summary is blanked, and the message depends on whether a query was
        // typed.
        if (results.isEmpty()) {
            summary.setText("");
            empty.setText(raw.isEmpty() ? "Abhi koi match nahi hai." : "Is search ka koi match nahi mila.");
        } else {
            summary.setText(results.size() + " match mile  •  " + TextUtils.join(", ", categories));
        }
        empty.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        // The whole list is redrawn because results may have changed entirely.
        adapter.notifyDataSetChanged();
    }

    /** Admin one-tap cleanup: deletes every COMPLETED / CANCELLED match in the current list. */
    private void confirmAutoDeleteCompleted() {
        List<Tournament> done = new ArrayList<>();
        // Scans results, not everything, so only matches that pass the current search are
        // candidates for deletion.
        for (Tournament t : results) {
            String st = t.getEffectiveStatus();
            if ("COMPLETED".equals(st) || "CANCELLED".equals(st)) done.add(t);
        }
        if (done.isEmpty()) {
            toast("Is list me koi completed match nahi hai.");
            return;
        }
        new FullScreenDialog.Builder(this)
                .setTitle("Delete " + done.size() + " completed matches?")
                .setMessage("Is list ke saare completed/cancelled matches Firebase se permanently hat jayenge.")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("DELETE ALL", (dialog, which) -> {
                    // One-element arrays let the callback lambdas update the counts, which plain
                    // local ints cannot be. The callbacks report once, when successes plus
                    // failures reach done.size(). For 3 targets with one failure, the third
                    // callback shows "2 deleted, 1 failed."
                    int[] ok = {0};
                    int[] fail = {0};
                    // done was built before the dialog opened, so snapshots that reshape results
                    // meanwhile do not change which matches are deleted.
                    for (Tournament t : done) {
                        FirebaseRepository.deleteTournament(t.getId())
                                .addOnSuccessListener(v -> {
                                    ok[0]++;
                                    // Activity is logged only for deletions that succeeded.
                                    FirebaseRepository.logActivity("TOURNAMENT_DELETED", t.getTitle(),
                                            "auto delete completed");
                                    if (ok[0] + fail[0] == done.size()) {
                                        toast(ok[0] + " deleted, " + fail[0] + " failed.");
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    fail[0]++;
                                    if (ok[0] + fail[0] == done.size()) {
                                        toast(ok[0] + " deleted, " + fail[0] + " failed.");
                                    }
                                });
                    }
                })
                .show();
    }

    private void confirmDelete(Tournament tournament) {
        // Deletes a single match from a row's delete button. The row disappears when the listener
        // delivers the next snapshot, not here.
        new FullScreenDialog.Builder(this)
                .setTitle("Delete " + tournament.getTitle() + "?")
                .setMessage("This permanently removes the match from Firebase. Players will no longer see it.")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("DELETE", (dialog, which) ->
                        FirebaseRepository.deleteTournament(tournament.getId())
                                .addOnSuccessListener(v -> {
                                    toast("Match deleted.");
                                    FirebaseRepository.logActivity("TOURNAMENT_DELETED", tournament.getTitle(), "");
                                })
                                .addOnFailureListener(e -> toast("Delete failed: " + e.getMessage())))
                .show();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener so snapshots stop reaching views of a destroyed activity.
        if (listener != null) FirebaseRepository.tournaments().removeEventListener(listener);
    }

    /**
     * Builds a TextView with the given text size in sp, colour and bold or normal style. It is
     * used for the back arrow, the title, the auto-delete button and the status texts.
     */
    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density and rounds to the nearest pixel. At
        // density 2.75, dp(12) is 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        // Every message is shown as a long toast through FancyText.
        FancyText.toast(this, message, Toast.LENGTH_LONG).show();
    }
}
