/*
 * Settlement screen for one tournament, opened from Results & Coins and from Search matches with
 * the extras tournamentId and title. It reads tournaments/{id} once and shows the title, result
 * system, status and the players joined in its participants (one line per uid, with the game names
 * the join saved). A 1VS1 or BATTLE_1V1 tournament gets a coins field per player, "Settle"
 * (WithdrawalApiClient.settleBattleManual) and "Refund all" (the same with refund); any other
 * result system lets the players be ticked as winners and "Settle" sends them as winnerUids to
 * settleTournament. "Credit match coins" calls creditMatchCoins. The server's answer or error is
 * shown as a toast, and a settlement redraws the screen from a fresh read. The page follows
 * RoleAdminActivity's dark admin look.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.AdminPage;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.StatusUi;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class TournamentControlCenterActivity extends BaseActivity {
    private String tournamentId;
    private TextView heading;
    /** The column every read redraws from scratch. */
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tournamentId = getIntent().getStringExtra("tournamentId");
        String title = getIntent().getStringExtra("title");
        heading = AdminPage.text(this, title == null ? "Tournament" : title, 26, Color.WHITE, true);
        content = AdminPage.open(this, heading, "Results & Coins");
        load();
    }

    private void load() {
        if (tournamentId == null) { addText("This tournament was not found."); return; }
        FirebaseRepository.tournaments().child(tournamentId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { render(snapshot); }
            @Override public void onCancelled(DatabaseError error) { toast(error.getMessage(), Toast.LENGTH_LONG); }
        });
    }

    private void render(DataSnapshot t) {
        content.removeAllViews();
        if (!t.exists()) { addText("This tournament was not found. It may have been deleted."); return; }
        String title = value(t, "title", heading.getText().toString());
        heading.setText(title);
        // resultSystem defaults to KILL, as Results & Coins shows it.
        String system = value(t, "resultSystem", "KILL");
        boolean battle = "1VS1".equalsIgnoreCase(system) || "BATTLE_1V1".equalsIgnoreCase(system);
        AdminPage.card(content, title, "Result system: " + system.replace('_', ' ') + "\nStatus: " + value(t, "status", "UPCOMING"));
        if (Boolean.TRUE.equals(t.child("settled").getValue())) AdminPage.card(content, "Settled", "This tournament's result has been settled.");
        // One entry per uid: a player holding several slots shows their game names together.
        Map<String, String> players = new LinkedHashMap<>();
        for (DataSnapshot slot : t.child("participants").getChildren()) {
            String uid = value(slot, "uid", "");
            // A RESERVING hold is not a joined seat, as in JoinedPlayersList.
            if (uid.isEmpty() || "RESERVING".equals(value(slot, "status", ""))) continue;
            players.merge(uid, value(slot, "gameName", "Player"), (a, b) -> a + ", " + b);
        }
        addTitle("Joined players (" + players.size() + ")");
        if (players.isEmpty()) addText("No players have joined yet.");
        Map<String, EditText> coins = new LinkedHashMap<>();
        Map<String, CheckBox> winners = new LinkedHashMap<>();
        for (Map.Entry<String, String> player : players.entrySet()) {
            if (battle) {
                LinearLayout row = new LinearLayout(this);
                row.addView(AdminPage.text(this, player.getValue(), 15, Color.WHITE, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                EditText field = new EditText(this);
                field.setHint("Coins"); field.setTextColor(Color.WHITE); field.setHintTextColor(0xFF6E6270);
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
                row.addView(field, new LinearLayout.LayoutParams(StatusUi.dp(this, 110), WRAP_CONTENT));
                coins.put(player.getKey(), field);
                content.addView(row, AdminPage.params(this, 6));
            } else {
                CheckBox box = new CheckBox(this);
                box.setText(player.getValue()); box.setTextColor(Color.WHITE);
                box.setButtonTintList(ColorStateList.valueOf(0xFFE22E3C));
                winners.put(player.getKey(), box);
                content.addView(box, AdminPage.params(this, 6));
            }
        }
        Function<JSONObject, String> settled = body -> "Tournament settled.";
        if (battle) {
            addText("Enter the coins each player wins, then Settle. Refund all gives the entry fees back.");
            addAction("Settle", v -> WithdrawalApiClient.settleBattleManual(tournamentId, amounts(coins), "", false, answer(settled, true)));
            addAction("Refund all", v -> WithdrawalApiClient.settleBattleManual(tournamentId, amounts(coins), "", true, answer(settled, true)));
        } else {
            addText("Tick the winners, then Settle.");
            addAction("Settle", v -> {
                List<String> ticked = new ArrayList<>();
                for (Map.Entry<String, CheckBox> w : winners.entrySet()) if (w.getValue().isChecked()) ticked.add(w.getKey());
                WithdrawalApiClient.settleTournament(tournamentId, system, ticked, null, null, null, "", "", answer(settled, true));
            });
        }
        addAction("Credit match coins", v -> WithdrawalApiClient.creditMatchCoins(tournamentId,
                answer(body -> "Match coins credited: " + body.optLong("credited") + " coins.", false)));
    }

    /** A blank or non-number field counts as 0 coins. */
    private Map<String, Integer> amounts(Map<String, EditText> fields) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, EditText> f : fields.entrySet()) {
            int amount;
            try { amount = Integer.parseInt(f.getValue().getText().toString().trim()); } catch (NumberFormatException e) { amount = 0; }
            out.put(f.getKey(), amount);
        }
        return out;
    }

    /** Toasts the success text made from the server's answer, or its error; reload reads the tournament again. */
    private WithdrawalApiClient.SimpleCallback answer(Function<JSONObject, String> done, boolean reload) {
        return new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject body) { toast(done.apply(body), Toast.LENGTH_SHORT); if (reload) load(); }
            @Override public void onError(String message) { toast(message, Toast.LENGTH_LONG); }
        };
    }

    private void toast(String message, int length) {
        FancyText.toast(this, message == null ? "Something went wrong." : message, length).show();
    }

    private void addTitle(String title) { content.addView(AdminPage.text(this, title, 22, Color.WHITE, true), AdminPage.params(this, 14)); }
    private void addText(String value) { content.addView(AdminPage.text(this, value, 13, 0xFF9C909A, false), AdminPage.params(this, 6)); }

    private void addAction(String label, View.OnClickListener listener) {
        MaterialButton button = new MaterialButton(this);
        button.setText(label); button.setTextColor(Color.WHITE); button.setOnClickListener(listener);
        button.setStrokeColorResource(R.color.blood_red);
        button.setBackgroundTintList(ColorStateList.valueOf(0xFFE22E3C));
        content.addView(button, AdminPage.params(this, 8));
    }

    /** A missing or empty value reads as the fallback. */
    private String value(DataSnapshot snapshot, String key, String fallback) { Object raw = snapshot.child(key).getValue(); String value = raw == null ? "" : String.valueOf(raw); return value.isEmpty() ? fallback : value; }
}
