/*
 * One match for players: its title, status, time and fees, the live list of who has joined, a
 * join form (slot, game UID, in-game name) sent to the backend, and the report/dispute chooser.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.tournament.model.Tournament;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.JoinedPlayersList;
import com.talnebex.tournament.util.MatchReports;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.Arrays;

public class TournamentDetailActivity extends BaseActivity {

    private Tournament tournament;
    private JoinedPlayersList joined;
    private EditText slot, gameUid, gameName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tournament arrives as a Serializable extra under "tournament". When it is missing,
        // the activity finishes before building any views. `joined` then stays null, which is why
        // onStart and onStop check it.
        tournament = (Tournament) getIntent().getSerializableExtra("tournament");
        if (tournament == null) {
            finish();
            return;
        }
        // The fallback title "Match" is used for the page header and is also passed to the report
        // chooser. Both therefore show the same name.
        String title = tournament.getTitle() == null ? "Match" : tournament.getTitle();
        LinearLayout column = Page.open(this, title, true);
        column.addView(StatusUi.pill(this, tournament.getEffectiveStatus(), StatusUi.BLUE, StatusUi.BLUE_TINT),
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // A missing date shows "TBA" and a missing time shows nothing. For example, date null and
        // time "8 PM" gives "TBA  8 PM" on the first line, with the entry fee and prize on the
        // second.
        column.addView(StatusUi.text(this, (tournament.getDate() == null ? "TBA" : tournament.getDate()) + "  "
                + (tournament.getTime() == null ? "" : tournament.getTime()) + "\nEntry ₹" + tournament.getEntryFeeCoins()
                + "  •  Prize ₹" + tournament.getPrizePoolCoins(), 14, StatusUi.INK, false));

        // The count label starts at "0" and the list starts empty. Both views, with the tournament
        // id, are handed to JoinedPlayersList, which is then attached and detached in onStart and
        // onStop.
        TextView count = StatusUi.text(this, "0", 14, StatusUi.MUTED, true);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        column.addView(StatusUi.text(this, "Joined players", 17, StatusUi.INK, true));
        column.addView(count);
        column.addView(list);
        joined = new JoinedPlayersList(list, count, tournament.getId());

        column.addView(StatusUi.text(this, "Join this match", 17, StatusUi.INK, true));
        // The hint's upper bound comes from the tournament's total slots. join() only parses what
        // is typed into this field.
        slot = Page.field(this, "Slot number (1-" + tournament.getTotalSlots() + ")", InputType.TYPE_CLASS_NUMBER);
        gameUid = Page.field(this, "Game UID", InputType.TYPE_CLASS_TEXT);
        gameName = Page.field(this, "In-game name", InputType.TYPE_CLASS_TEXT);
        column.addView(slot);
        column.addView(gameUid);
        column.addView(gameName);
        // Both buttons go through addButton, so they share the line colour and the 12dp top
        // margin.
        addButton(column, "Join", StatusUi.BLUE, 0xFFFFFFFF, v -> join());
        addButton(column, "Report or dispute", 0xFFFFFFFF, StatusUi.INK,
                v -> MatchReports.showChoice(this, tournament.getId(), title));
    }

    /**
     * The cast assumes StatusUi.button gives the view LinearLayout.LayoutParams. The margin is set
     * on those params before the view is added, so the column lays the button out with it.
     */
    private void addButton(LinearLayout column, String label, int fill, int textColor, android.view.View.OnClickListener l) {
        TextView button = StatusUi.button(this, label, fill, textColor, StatusUi.LINE);
        ((LinearLayout.LayoutParams) button.getLayoutParams()).topMargin = StatusUi.dp(this, 12);
        button.setOnClickListener(l);
        column.addView(button);
    }

    /**
     * Builds a one-player request: at most one slot, one trimmed game UID and one trimmed in-game
     * name, each in its own array. The backend's outcome is reported through toasts.
     */
    private void join() {
        String slotText = slot.getText().toString().trim();
        int[] slots;
        try {
            // An empty field sends an empty slot array. "12" or " 12 " sends {12}. "abc" or a
            // number too large for an int throws NumberFormatException, which shows the toast and
            // sends nothing.
            slots = slotText.isEmpty() ? new int[0] : new int[]{Integer.parseInt(slotText)};
        } catch (NumberFormatException e) {
            toast("Enter a valid slot number.");
            return;
        }
        FirebaseDirectJoinClient.joinMatch(tournament, slots,
                new String[]{gameUid.getText().toString().trim()},
                new String[]{gameName.getText().toString().trim()},
                new FirebaseDirectJoinClient.JoinCallback() {
                    @Override public void onSuccess(int[] slotNumbers, int entryFeeCoins) {
                        // Arrays.toString gives "[3, 4]", and the regex strips the brackets, so
                        // the toast reads "Slot 3, 4".
                        toast("Joined! Slot " + Arrays.toString(slotNumbers).replaceAll("[\\[\\]]", "")
                                + ", entry fee ₹" + entryFeeCoins + ".");
                    }
                    @Override public void onAlreadyRegistered() { toast("You have already joined this match."); }
                    @Override public void onError(String message) { toast(message); }
                });
    }

    private void toast(String message) {
        FancyText.toast(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The joined list is attached only while the activity is started. `joined` is null when
        // onCreate returned early.
        if (joined != null) joined.attach();
    }

    @Override
    protected void onStop() {
        if (joined != null) joined.detach();
        super.onStop();
    }
}
