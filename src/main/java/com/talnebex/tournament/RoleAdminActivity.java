/*
 * Builds an admin screen entirely in code: a fixed header above a scrolling content column that
 * each section method clears and refills. Each section reads a Firebase Realtime Database
 * collection once through FirebaseRepository, renders cards with per-row action buttons, and opens
 * full-screen dialog forms. Those forms write back through the repository and usually re-run the
 * section method on success to redraw it. Every read cancellation and write failure goes to the
 * same toast helper. buildShell must run before any render method, because every render writes
 * into the content column it creates.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.model.Match;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.FullScreenDialog;
import com.talnebex.tournament.util.RedirectPickerDialog;
import com.talnebex.tournament.util.RoomReleaseScheduler;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Apart from the role read from the intent, the screen keeps no model state: redrawing always
 * means rebuilding views from a fresh read.
 */
public class RoleAdminActivity extends BaseActivity {
    /**
     * Ascending amounts offered by coinAmountSpinner for entry fees and per-kill rewards. Keep the
     * list sorted, because a stored value that is not a preset is inserted by walking this order
     * to find its place.
     */
    private static final int[] COIN_AMOUNT_PRESETS = {
            0, 1, 2, 5, 10, 20, 25, 50, 75, 100, 150, 200, 250, 300, 400, 500,
            750, 1000, 1500, 2000, 2500, 3000, 4000, 5000, 7500, 10000
    };
    /**
     * Normalized role from the launching intent; it picks the dashboard's sections and feeds the
     * hidden subtitle label.
     */
    private String role;
    private TextView subtitle;
    /**
     * The single column all sections draw into; each section starts by calling removeAllViews on
     * it, so only one section is ever on screen.
     */
    private LinearLayout content;
    /**
     * When non-null, onDestroy detaches it from the tournaments, matches and support references.
     */
    private ValueEventListener activeListener;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normalized before buildShell because the subtitle text is computed from role while the
        // shell is built.
        role = AdminRoles.normalize(getIntent().getStringExtra("adminRole"));
        // Order matters: buildShell creates content, which renderHome immediately clears and
        // fills.
        buildShell();
        renderHome();
    }

    private void buildShell() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF0A0405);
        // Pads the whole page by the system bar insets so the header is not drawn under the status
        // bar and the scroll area not under the navigation bar; the insets are returned unconsumed
        // so child views can still react to them.
        ViewCompat.setOnApplyWindowInsetsListener(page, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(20), dp(22), dp(20), dp(16));
        header.setBackgroundColor(0xFF1D090D);
        TextView title = text("STARX24 Admin", 26, Color.WHITE, true);
        subtitle = text(AdminRoles.label(role), 14, 0xFFFF4757, true);
        header.addView(title);
        // The role label view is added under the title but kept hidden.
        subtitle.setVisibility(TextView.GONE);
        header.addView(subtitle, marginParams(MATCH_PARENT, WRAP_CONTENT, 4, 0, 0, 0));
        page.addView(header);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(14), dp(16), dp(30));
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll view take exactly the space left below the
        // header, so only the content column scrolls.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    private void renderHome() {
        // Also the target of the back button that clearSection adds, so any section's views must
        // be removed before the dashboard is rebuilt.
        content.removeAllViews();
        addTitle("Dashboard");
        addText("Admin login opens directly on this dashboard. Use the device back action to leave this screen.");
        addAction("Match Operations", v -> showMatchOperations()); addAction("Categories", v -> showCategories());
        addAction("Banners", v -> showBanners()); addAction("Results & Coins", v -> showResultsMatches());
        addAction("Support chat", v -> showSupport()); addAction("Broadcast", v -> showBroadcastDialog());
        addAction("Search matches", v -> startActivity(new Intent(this, MatchSearchActivity.class)));
        // Money and the app-wide switches stay with the Master Admin; Withdrawals also opens to a
        // role whose functions unlock the payments page.
        boolean master = AdminRoles.MASTER.equals(role);
        if (master) addAction("Master analytics", v -> showAnalytics());
        if (master || AdminRoles.pagesFor(new HashSet<>(AdminRoles.defaultFunctions(role))).contains("payments")) {
            addAction("Withdrawals", v -> showWithdrawals());
        }
        if (master) addAction("App control", v -> startActivity(new Intent(this, AdminAppControlActivity.class)));
        loadDashboardSummary();
    }

    /**
     * Starts three independent one-shot reads; each appends its card when its own callback fires,
     * so the on-screen card order follows response order, not call order.
     */
    private void loadDashboardSummary() {
        // The user figure comes from FirebaseRepository.countRealUsers over the snapshot, the
        // matches card uses the raw child count, and withdrawals count only PENDING (any case).
        FirebaseRepository.users().addListenerForSingleValueEvent(collectionListener(users ->
                addCard("Users", details(String.valueOf(FirebaseRepository.countRealUsers(users)), "Registered accounts"))));
        FirebaseRepository.tournaments().addListenerForSingleValueEvent(collectionListener(matches ->
                addCard("Matches", details(String.valueOf(matches.getChildrenCount()), "Configured tournaments"))));
        FirebaseRepository.withdrawals().addListenerForSingleValueEvent(collectionListener(withdrawals -> {
            int pending = 0;
            for (DataSnapshot item : withdrawals.getChildren()) if ("PENDING".equalsIgnoreCase(value(item, "status", ""))) pending++;
            addCard("Withdrawals", details(String.valueOf(pending), "Requests awaiting admin review"));
        }));
    }

    /**
     * Lists every stored tournament as a card followed by a row of Edit, Room release and Delete
     * buttons; Edit and New match both lead to showMatchForm.
     */
    private void showMatchOperations() {
        clearSection("Match Operations", "Manage the 48 fixed slots, match metadata, and room release schedule.");
        addAction("New match", v -> showMatchForm(null, null));
        // A one-shot read rather than a live listener, so the list shows the data as of this call;
        // a successful save calls this method again to redraw it.
        FirebaseRepository.tournaments().addListenerForSingleValueEvent(collectionListener(snapshot -> {
            for (DataSnapshot child : snapshot.getChildren()) {
                String id = child.getKey();
                // A child without a key is skipped because the id is needed for every edit and
                // delete path.
                if (id == null) continue;
                // Missing fields fall back to status UPCOMING, 0 joined, 48 total and 1 coin per
                // kill, so a node with only joinedSlots 12 shows "UPCOMING  •  12/48 slots" and
                // "Per kill: 1 coins".
                addCard(child.child("title").getValue(String.class), details(
                        value(child, "status", "UPCOMING") + "  •  " + number(child, "joinedSlots", 0)
                                + "/" + number(child, "totalSlots", 48) + " slots",
                        "Per kill: " + number(child, "perKillCoins", 1) + " coins"));
                LinearLayout actions = row();
                // snapshotMap turns the node's top-level children into the map the form merges its
                // edits into.
                addSmallAction(actions, "Edit", v -> showMatchForm(id, snapshotMap(child)));
                addSmallAction(actions, "Room release", v -> showRoomReleaseForm(id, child));
                // Deletion runs only after the confirmation dialog's DELETE button is pressed;
                // success shows a toast and redraws the list, and failure shows the error toast.
                addSmallAction(actions, "Delete", v -> confirmDelete("Delete this match?", () ->
                        FirebaseRepository.deleteTournament(id).addOnSuccessListener(done -> {
                                FancyText.toast(this, "Match deleted.", Toast.LENGTH_SHORT).show(); showMatchOperations(); })
                                .addOnFailureListener(this::showError)));
                // Each button row is added right after its card, so it sits visually under the
                // match it acts on.
                content.addView(actions, marginParams(MATCH_PARENT, WRAP_CONTENT, 8, 0, 0, 0));
            }
            // Checked after the loop so the empty-state text appears only when the collection has
            // no children at all.
            if (snapshot.getChildrenCount() == 0) addText("No matches yet. Create the first 48-slot match.");
        }));
    }

    /**
     * A null id means a new match; existing holds the stored fields of the match being edited, or
     * null.
     */
    private void showMatchForm(String id, Map<String, Object> existing) {
        LinearLayout form = form();
        EditText title = field("Match title", string(existing, "title"));
        EditText mode = field("Category or mode", string(existing, "mode"));
        EditText date = field("Date, e.g. 12 Sep 2026", string(existing, "date"));
        // Date is picked from a calendar dialog; typing is disabled.
        date.setFocusable(false);
        date.setClickable(true);
        Spinner time = new Spinner(this);
        // Shared mutable day: the date picker writes into it and refreshMatchTimeSlots may advance
        // it to the next day, so the date field and time spinner always describe the same day.
        Calendar selectedDay = Calendar.getInstance();
        String existingDate = string(existing, "date");
        // Only an English "dd MMM yyyy" string such as "12 Sep 2026" parses; anything else is
        // swallowed and the form starts on today's date instead.
        if (!existingDate.isEmpty()) {
            try {
                Date parsed = new SimpleDateFormat("dd MMM yyyy",
                        Locale.ENGLISH).parse(existingDate);
                if (parsed != null) selectedDay.setTime(parsed);
            } catch (Exception ignored) {}
        }
        // Rewrites the field in the canonical pattern, so a new match starts with today's date
        // shown.
        date.setText(new SimpleDateFormat("dd MMM yyyy",
                Locale.ENGLISH).format(selectedDay.getTime()));
        // Fills the time spinner before the form is shown; this call may also move the day forward
        // when today has no half-hour slots left.
        refreshMatchTimeSlots(time, selectedDay, date);
        // On this first fill only, an edited match keeps its stored time when that slot is offered.
        for (int i = 0; i < time.getCount(); i++) if (time.getItemAtPosition(i).equals(string(existing, "time"))) time.setSelection(i);
        date.setOnClickListener(v -> {
            // The picker opens on a copy of the current selection, so its starting values are not
            // affected by later changes to selectedDay.
            Calendar picker = (Calendar) selectedDay.clone();
            // DatePickerDialog reports a zero-based month, the same convention as Calendar.MONTH,
            // so the values are copied across without adjustment.
            new DatePickerDialog(this, (view, year, month, day) -> {
                selectedDay.set(Calendar.YEAR, year);
                selectedDay.set(Calendar.MONTH, month);
                selectedDay.set(Calendar.DAY_OF_MONTH, day);
                date.setText(new SimpleDateFormat("dd MMM yyyy",
                        Locale.ENGLISH).format(selectedDay.getTime()));
                // Slots are rebuilt for the newly picked day, so picking today again limits
                // choices to upcoming half hours.
                refreshMatchTimeSlots(time, selectedDay, date);
            }, picker.get(Calendar.YEAR), picker.get(Calendar.MONTH),
                    picker.get(Calendar.DAY_OF_MONTH)).show();
        });
        // Entry fee defaults to 0 and per-kill reward to 1 when not stored; a stored amount
        // outside the presets is added to the spinner so it stays selected.
        Spinner entry = coinAmountSpinner(number(existing, "entryFeeCoins", 0));
        EditText prize = numberField("Prize pool coins", number(existing, "prizePoolCoins", 0));
        Spinner perKill = coinAmountSpinner(number(existing, "perKillCoins", 1));
        Spinner matchType = matchTypeSpinner(string(existing, "matchType"));
        EditText description = field("Description", string(existing, "description"));
        form.addView(title); form.addView(mode); form.addView(date); form.addView(time);
        form.addView(fieldLabel("MATCH TYPE")); form.addView(matchType);
        form.addView(fieldLabel("ENTRY FEE (COINS)")); form.addView(entry); form.addView(prize);
        form.addView(fieldLabel("REWARD PER KILL (COINS)")); form.addView(perKill);
        form.addView(description);
        // The positive button gets no handler here; the real handler is attached in the show
        // listener and dismisses the dialog itself only after the database write succeeds.
        FullScreenDialog dialog = new FullScreenDialog.Builder(this)
                .setTitle(id == null ? "New match" : "Edit match")
                .setMessage("Every match uses exactly 48 player slots.")
                .setView(form).setNegativeButton("CANCEL", null).setPositiveButton("SAVE MATCH", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Title and mode are both required after trimming; on failure both fields are marked
            // and nothing is written.
            if (value(title).isEmpty() || value(mode).isEmpty()) { title.setError("Required"); mode.setError("Required"); return; }
            // push().getKey() generates a new unique key on the client without writing anything;
            // an existing id is reused for edits.
            String matchId = id == null ? FirebaseRepository.tournaments().push().getKey() : id;
            if (matchId == null) { showError(new IllegalStateException("Could not create match")); return; }
            // Starting from a copy of the stored fields keeps keys this form does not manage,
            // because the update below replaces the whole tournaments node for this id with this
            // map.
            Map<String, Object> values = existing == null ? new HashMap<>() : new HashMap<>(existing);
            // categoryId is written with the same text as mode.
            values.put("title", value(title)); values.put("mode", value(mode)); values.put("categoryId", value(mode));
            values.put("date", value(date));
            // Time slot is a half-hour picker starting from the current time when today is
            // selected, or 00:00 when any other date is selected.
            values.put("time", time.getSelectedItem() == null ? "TBA" : (String) time.getSelectedItem());
            values.put("description", value(description));
            // Spinner items are the string forms of ints built by coinAmountSpinner, so parsing
            // them back cannot fail.
            values.put("entryFeeCoins", Integer.parseInt((String) entry.getSelectedItem()));
            values.put("prizePoolCoins", integer(prize, 0));
            values.put("perKillCoins", Integer.parseInt((String) perKill.getSelectedItem())); values.put("matchType", (String) matchType.getSelectedItem());
            // Every save forces 48 total slots, whatever was stored before.
            values.put("totalSlots", 48);
            // The joined count is carried over so an edit does not reset sign-ups; a new match
            // starts at 0.
            values.put("joinedSlots", number(existing, "joinedSlots", 0));
            // Keeps the stored status on edit and uses UPCOMING for new matches or an empty
            // status.
            values.put("status", string(existing, "status").isEmpty() ? "UPCOMING" : string(existing, "status"));
            // Every save, including an edit, sets registration to OPEN and active to true.
            values.put("registrationStatus", "OPEN"); values.put("active", true);
            // A reduced summary of the same match for the matches collection, with its own key
            // names: maxSlots and coinsPerKill.
            Map<String, Object> matchMeta = new HashMap<>();
            matchMeta.put("title", value(title)); matchMeta.put("status", values.get("status"));
            matchMeta.put("maxSlots", 48); matchMeta.put("coinsPerKill", values.get("perKillCoins"));
            Map<String, Object> updates = new HashMap<>();
            // Both paths go into one updateChildren call, which Firebase applies atomically, so
            // the tournament and its summary never disagree after a save.
            updates.put("tournaments/" + matchId, values); updates.put("matches/" + matchId, matchMeta);
            // Paths are relative to the database root, which is why the update is sent from
            // getRoot rather than from the tournaments reference.
            FirebaseRepository.tournaments().getRoot().updateChildren(updates).addOnSuccessListener(done -> {
                dialog.dismiss(); showMatchOperations();
            }).addOnFailureListener(this::showError);
        }));
        dialog.show();
    }

    /**
     * Edits the room credentials and release time of one tournament, prefilled from its snapshot.
     */
    private void showRoomReleaseForm(String matchId, DataSnapshot match) {
        LinearLayout form = form();
        EditText roomId = field("Room ID", value(match, "roomId", ""));
        EditText password = field("Room password", value(match, "roomPassword", ""));
        // Release time is entered as raw epoch milliseconds and defaults to the current time when
        // none is stored.
        EditText release = numberField("Release time in Unix milliseconds",
                numberLong(match, "roomReleaseAt", System.currentTimeMillis()));
        form.addView(roomId); form.addView(password); form.addView(release);
        new FullScreenDialog.Builder(this).setTitle("Schedule room release")
                .setMessage("Only users joined to this match receive the notification. The backend releases it even if the app is closed.")
                .setView(form).setNegativeButton("CANCEL", null).setPositiveButton("SCHEDULE", (dialog, which) -> {
                    // An empty or unparseable field falls back to the current time.
                    long releaseAt = longValue(release, System.currentTimeMillis());
                    // Local scheduling happens only after the repository save succeeds, so no
                    // local schedule is created for a release that was not stored.
                    FirebaseRepository.saveRoomRelease(matchId, value(roomId), value(password), releaseAt)
                            .addOnSuccessListener(done -> {
                                // Any earlier local schedule for this match id is cancelled before
                                // the new time is scheduled.
                                RoomReleaseScheduler.cancel(this, matchId);
                                RoomReleaseScheduler.schedule(this, matchId, releaseAt);
                                FancyText.toast(this, "Room release scheduled.", Toast.LENGTH_SHORT).show();
                            }).addOnFailureListener(this::showError);
                }).show();
    }

    /**
     * Lists the categories stored under gameModes with Edit and Delete buttons, in the same
     * card-plus-row layout as matches.
     */
    private void showCategories() {
        clearSection("Categories", "These categories are visible to users when they browse matches.");
        addAction("New category", v -> showCategoryForm(null, null));
        FirebaseRepository.gameModes().addListenerForSingleValueEvent(collectionListener(snapshot -> {
            for (DataSnapshot child : snapshot.getChildren()) {
                String id = child.getKey();
                // The name falls back to title and then to a fixed label; because value() treats
                // an empty string as missing, an empty name also falls through.
                addCard(value(child, "name", value(child, "title", "Unnamed category")),
                        details(value(child, "active", "true"), value(child, "imageUrl", "")));
                LinearLayout actions = row();
                addSmallAction(actions, "Edit", v -> showCategoryForm(id, snapshotMap(child)));
                addSmallAction(actions, "Delete", v -> confirmDelete("Delete category?",
                        () -> FirebaseRepository.deleteGameMode(id).addOnSuccessListener(done -> showCategories()).addOnFailureListener(this::showError)));
                content.addView(actions, marginParams(MATCH_PARENT, WRAP_CONTENT, 8, 0, 0, 0));
            }
            if (snapshot.getChildrenCount() == 0) addText("No categories yet.");
        }));
    }

    /**
     * A null id means a new category; saveGameMode gets the id as given.
     */
    private void showCategoryForm(String id, Map<String, Object> existing) {
        LinearLayout form = form();
        EditText name = field("Category name", string(existing, "name"));
        EditText image = field("Image URL (optional)", string(existing, "imageUrl"));
        form.addView(name); form.addView(image);
        new FullScreenDialog.Builder(this).setTitle(id == null ? "New category" : "Edit category").setView(form)
                .setNegativeButton("CANCEL", null).setPositiveButton("SAVE", (dialog, which) -> {
                    // The same text is stored as both name and title, and every save sets active
                    // to true.
                    Map<String, Object> values = new HashMap<>();
                    values.put("name", value(name)); values.put("title", value(name));
                    values.put("imageUrl", value(image)); values.put("active", true);
                    FirebaseRepository.saveGameMode(id, values).addOnSuccessListener(done -> showCategories())
                            .addOnFailureListener(this::showError);
                }).show();
    }

    /**
     * Lists promotional banners with Edit and Delete, in the same layout as categories.
     */
    private void showBanners() {
        clearSection("Banners", "Publish, edit, or remove the promotional banners shown on the user home screen.");
        addAction("New banner", v -> showBannerForm(null, null));
        FirebaseRepository.banners().addListenerForSingleValueEvent(collectionListener(snapshot -> {
            for (DataSnapshot child : snapshot.getChildren()) {
                String id = child.getKey();
                addCard(value(child, "title", "Untitled banner"), details(value(child, "active", "true"), value(child, "imageUrl", "")));
                LinearLayout actions = row();
                addSmallAction(actions, "Edit", v -> showBannerForm(id, snapshotMap(child)));
                addSmallAction(actions, "Delete", v -> confirmDelete("Delete banner?", () -> FirebaseRepository.deleteBanner(id).addOnSuccessListener(done -> showBanners()).addOnFailureListener(this::showError)));
                content.addView(actions, marginParams(MATCH_PARENT, WRAP_CONTENT, 8, 0, 0, 0));
            }
            if (snapshot.getChildrenCount() == 0) addText("No banners yet.");
        }));
    }

    /**
     * A null id means a new banner; existing supplies fields this form does not show.
     */
    private void showBannerForm(String id, Map<String, Object> existing) {
        LinearLayout form = form();
        EditText title = field("Banner title", string(existing, "title"));
        EditText image = field("Image URL", string(existing, "imageUrl"));
        form.addView(title); form.addView(image);
        new FullScreenDialog.Builder(this).setTitle(id == null ? "New banner" : "Edit banner").setView(form)
                .setNegativeButton("CANCEL", null).setPositiveButton("SAVE", (dialog, which) -> {
                    Map<String, Object> values = new HashMap<>();
                    values.put("title", value(title)); values.put("imageUrl", value(image));
                    // displayOrder is carried over only when stored as a number, since number(Map)
                    // ignores non-Number values; new banners get 0.
                    values.put("active", true); values.put("displayOrder", number(existing, "displayOrder", 0));
                    // linkUrl is not editable here; string() returns an empty string for a missing
                    // key, so the link is written back only when one was stored.
                    String keepLink = string(existing, "linkUrl");
                    if (keepLink != null && !keepLink.isEmpty()) {
                        values.put("linkUrl", keepLink);
                    }
                    FirebaseRepository.saveBanner(id, values).addOnSuccessListener(done -> showBanners())
                            .addOnFailureListener(this::showError);
                }).show();
    }

    /**
     * Reads the matches collection first, then tournaments inside its callback, so the empty-state
     * check below can use both counts and the match buttons are always added before the tournament
     * buttons.
     */
    private void showResultsMatches() {
        clearSection("Results & Coins", "Choose a tournament to manage its separate KILL, SURVIVAL or 1VS1 leaderboard and reward settlement. Legacy matches remain below.");
        FirebaseRepository.matches().addListenerForSingleValueEvent(collectionListener(legacySnapshot -> {
            int legacyCount = 0;
            for (DataSnapshot child : legacySnapshot.getChildren()) {
                String id = child.getKey();
                if (id == null) continue;
                legacyCount++;
                // Untitled entries fall back to "Match " plus their key.
                String title = value(child, "title", "Match " + id);
                addAction(title + "  •  " + value(child, "status", "UPCOMING"),
                        v -> openMatchAdminCenter(id, child));
                // Its results table pays the match's own per-kill rate, or 1 as the match form does.
                LinearLayout actions = row();
                addSmallAction(actions, "Results table", v -> showJoinedUsers(id, title, number(child, "coinsPerKill", 1)));
                content.addView(actions, marginParams(MATCH_PARENT, WRAP_CONTENT, 8, 0, 0, 0));
            }
            // Copied into a local that is never reassigned so the nested lambda can capture it.
            int matchesFound = legacyCount;
            FirebaseRepository.tournaments().addListenerForSingleValueEvent(collectionListener(snapshot -> {
                int tournamentCount = 0;
                for (DataSnapshot child : snapshot.getChildren()) {
                    String id = child.getKey();
                    if (id == null) continue;
                    tournamentCount++;
                    String title = value(child, "title", "Tournament " + id);
                    // resultSystem defaults to KILL, and underscores become spaces for display, so
                    // a stored "A_B" shows as "A B".
                    String system = value(child, "resultSystem", "KILL").replace('_', ' ');
                    addAction(title + "  •  " + system + "  •  " + value(child, "status", "UPCOMING"), v -> {
                        // Tournaments open TournamentControlCenterActivity with their id and title
                        // as extras.
                        Intent intent = new Intent(this, TournamentControlCenterActivity.class);
                        intent.putExtra("tournamentId", id); intent.putExtra("title", title); startActivity(intent);
                    });
                }
                if (matchesFound == 0 && tournamentCount == 0) addText("No result matches yet. Create a tournament from Match Operations first.");
            }));
        }));
    }

    /**
     * Rebuilds a Match from a node of the matches collection and opens MatchAdminCenterActivity
     * with it.
     */
    private void openMatchAdminCenter(String id, DataSnapshot child) {
        // getValue returns a map for a node that has children, hence the unchecked cast;
        // Match.fromMap is given that raw map.
        @SuppressWarnings("unchecked") Map<String, Object> raw = (Map<String, Object>) child.getValue();
        Match parsed = Match.fromMap(id, raw);
        String legacyTitle = value(child, "title", "Match " + id);
        // A replacement Match is built when parsing failed or the parsed name is blank; it uses
        // the node's title as the name and copies every other field from the parsed match, or uses
        // defaults such as round 1 and status UPCOMING when parsing failed.
        boolean needsPatch = parsed == null || parsed.getName() == null || parsed.getName().trim().isEmpty();
        Match match = !needsPatch ? parsed : new Match(id,
                parsed == null ? "" : parsed.getTournamentId(), parsed == null ? "" : parsed.getTournamentTitle(), legacyTitle,
                parsed == null ? 1 : parsed.getRound(), parsed == null ? "" : parsed.getMap(), parsed == null ? "" : parsed.getMode(),
                parsed == null ? 0L : parsed.getScheduledAt(), parsed == null ? 0 : parsed.getMaxSlots(), parsed == null ? "" : parsed.getRules(),
                parsed == null ? "UPCOMING" : parsed.getStatus(), parsed == null ? "" : parsed.getRoomId(),
                parsed == null ? "" : parsed.getRoomPassword(), parsed != null && parsed.isRoomReleased(),
                parsed == null ? 0L : parsed.getRoomReleasedAt(), parsed == null ? "" : parsed.getDelayReason(),
                parsed == null ? 0L : parsed.getDelayExpectedAt());
        Intent intent = new Intent(this, MatchAdminCenterActivity.class);
        // putExtra accepts the Match object directly, so Match is Serializable or Parcelable.
        intent.putExtra("match", match);
        startActivity(intent);
    }

    /**
     * Makes two passes over the joined users: the first sums totals for the preview card, the
     * second draws one card and action row per user.
     */
    private void showJoinedUsers(String matchId, String title, int defaultRate) {
        clearSection(title, "48-slot results table. Game identity comes from the join flow; coin requests remain pending until explicitly approved.");
        FirebaseRepository.joinedUsers(matchId).addListenerForSingleValueEvent(collectionListener(snapshot -> {
            int totalPlayers = 0;
            int totalKills = 0;
            int totalCoins = 0;
            for (DataSnapshot child : snapshot.getChildren()) {
                totalPlayers++;
                totalKills += number(child, "kills", 0);
                // Preview coins are kills times defaultRate, ignoring any stored request amount:
                // three users with 2, 0 and 5 kills at rate 10 show 7 kills and 70 coins.
                totalCoins += number(child, "kills", 0) * defaultRate;
            }
            // Copied into unchanging locals so the button lambdas can capture them.
            int fPlayers = totalPlayers;
            int fKills = totalKills;
            int fCoins = totalCoins;
            addCard("Preview before publishing", "TOTAL PLAYERS: " + fPlayers
                    + "\nTOTAL KILLS: " + fKills + "\nTOTAL COINS: " + fCoins);
            addAction("Publish result (Complete match)", v -> confirmAndPublish(matchId, title, defaultRate, fPlayers, fKills, fCoins, false));
            addAction("Edit Result (correct an already-published match)", v -> showCorrectionReasonForm(matchId, title, defaultRate, fPlayers, fKills, fCoins));
            for (DataSnapshot child : snapshot.getChildren()) {
                String uid = child.getKey();
                if (uid == null) continue;
                // The display name falls back from gameName to userId to the node key.
                String player = value(child, "gameName", value(child, "userId", uid));
                int kills = number(child, "kills", 0);
                Integer placement = child.child("placement").getValue(Integer.class);
                // The amount shown comes from the stored coin request when present, otherwise
                // kills times defaultRate: 4 kills at rate 10 with no request shows 40.
                int amount = number(child.child("coinRequest"), "amount", kills * defaultRate);
                // Users without a coinRequest node show NOT GENERATED; only PENDING rows get
                // approve and reject buttons below.
                String status = value(child.child("coinRequest"), "status", "NOT GENERATED");
                String slotLabel = "Slot " + number(child, "slotNumber", 0);
                DataSnapshot slotNumbersNode = child.child("slotNumbers");
                DataSnapshot playersNode = child.child("players");
                String bullet;
                String detailText;
                // Three layouts: a players node with more than one entry lists each player;
                // otherwise a slotNumbers list with more than one entry lists the slots; otherwise
                // one slot is shown. Players in slots 4 and 5 give the label "Slots 4, 5 (2
                // players)".
                if (playersNode.getChildrenCount() > 1) {
                    StringBuilder slotList = new StringBuilder();
                    StringBuilder playerLines = new StringBuilder();
                    for (DataSnapshot p : playersNode.getChildren()) {
                        int pSlot = number(p, "slotNumber", 0);
                        if (slotList.length() > 0) slotList.append(", ");
                        slotList.append(pSlot);
                        if (playerLines.length() > 0) playerLines.append("\n");
                        playerLines.append("Slot ").append(pSlot).append(": ")
                                .append(value(p, "gameName", "")).append(" (UID: ")
                                .append(value(p, "gameUid", "")).append(")");
                    }
                    slotLabel = "Slots " + slotList + " (" + playersNode.getChildrenCount() + " players)";
                    bullet = "  •  ";
                    // Placement appears only when stored; a missing value leaves the suffix empty.
                    String placementText = placement != null ? ("  •  Placement: #" + placement) : "";
                    detailText = playerLines + "\nKills: " + kills + placementText
                            + "\nCoin request: " + amount + "  •  " + status;
                } else if (slotNumbersNode.getChildrenCount() > 1) {
                    StringBuilder slotList = new StringBuilder();
                    for (DataSnapshot slotNumber : slotNumbersNode.getChildren()) {
                        if (slotList.length() > 0) slotList.append(", ");
                        slotList.append(slotNumber.getValue(Integer.class));
                    }
                    slotLabel = "Slots " + slotList + " (" + slotNumbersNode.getChildrenCount() + " entries)";
                    bullet = "  •  ";
                    String placementText = placement != null ? ("  •  Placement: #" + placement) : "";
                    detailText = "UID: " + value(child, "gameUid", "") + "\nKills: " + kills + placementText
                            + "\nCoin request: " + amount + "  •  " + status;
                } else {
                    bullet = "  •  ";
                    String placementText = placement != null ? ("  •  Placement: #" + placement) : "";
                    detailText = "UID: " + value(child, "gameUid", "") + "\nKills: " + kills + placementText
                            + "\nCoin request: " + amount + "  •  " + status;
                }
                addCard(slotLabel + bullet + player, detailText);
                LinearLayout actions = row();
                addSmallAction(actions, "Set kills", v -> showKillsForm(matchId, title, uid, child, defaultRate));
                if ("PENDING".equals(status)) {
                    // The request id is the match id and user key joined by an underscore, so
                    // match m1 and user u9 give m1_u9.
                    String requestId = matchId + "_" + uid;
                    // Approval passes the amount and kills captured when the list was drawn, then
                    // redraws the list on success.
                    addSmallAction(actions, "Approve & give coins", v ->
                            FirebaseRepository.approveCoinRequest(requestId, uid, amount, matchId, kills, title)
                                    .addOnSuccessListener(done -> { FancyText.toast(this, "Coins approved.", Toast.LENGTH_SHORT).show(); showJoinedUsers(matchId, title, defaultRate); })
                                    .addOnFailureListener(this::showError));
                    addSmallAction(actions, "Reject", v -> showRejectReasonForm(requestId, matchId, title, defaultRate));
                }
                content.addView(actions, marginParams(MATCH_PARENT, WRAP_CONTENT, 8, 0, 0, 0));
            }
            if (snapshot.getChildrenCount() == 0) addText("No users have joined this match.");
        }));
    }

    /**
     * The totals shown are the preview values; the repository call recomputes requests from stored
     * data using defaultRate. isCorrection only changes the dialog title.
     */
    private void confirmAndPublish(String matchId, String title, int defaultRate, int players, int kills, int coins, boolean isCorrection) {
        new FullScreenDialog.Builder(this).setTitle(isCorrection ? "Re-publish corrected result?" : "Publish this result?")
                .setMessage("TOTAL PLAYERS: " + players + "\nTOTAL KILLS: " + kills + "\nTOTAL COINS: " + coins
                        + "\n\nThis creates one pending coin request per player. Already-approved rows are never touched or duplicated. This cannot be un-published — only corrected afterwards with a reason.")
                .setNegativeButton("CANCEL", null).setPositiveButton("PUBLISH RESULT", (dialog, which) ->
                        FirebaseRepository.completeMatchAndCreateCoinRequests(matchId, defaultRate)
                                .addOnSuccessListener(done -> { FancyText.toast(this, "Result published.", Toast.LENGTH_SHORT).show(); showJoinedUsers(matchId, title, defaultRate); })
                                .addOnFailureListener(this::showError)).show();
    }

    /**
     * A correction needs a non-empty trimmed reason; an empty one shows a toast and sends nothing.
     */
    private void showCorrectionReasonForm(String matchId, String title, int defaultRate, int players, int kills, int coins) {
        EditText reason = field("Reason for correction (required)", "");
        FullScreenDialog dialog = new FullScreenDialog.Builder(this).setTitle("Correct published result")
                .setMessage("Only PENDING/never-generated rows are recalculated. Any row already APPROVED (coins already credited) is left exactly as-is.")
                .setView(reason).setNegativeButton("CANCEL", null).setPositiveButton("CONTINUE", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String reasonText = value(reason);
                    if (reasonText.isEmpty()) { FancyText.toast(this, "A reason is required.", Toast.LENGTH_SHORT).show(); return; }
                    FirebaseRepository.editPublishedMatchResult(matchId, defaultRate, reasonText)
                            .addOnSuccessListener(done -> { dialog.dismiss(); FancyText.toast(this, "Result corrected.", Toast.LENGTH_SHORT).show(); showJoinedUsers(matchId, title, defaultRate); })
                            .addOnFailureListener(this::showError);
                }));
        dialog.show();
    }

    /**
     * The reason is optional, so an empty string can be passed to rejectCoinRequest.
     */
    private void showRejectReasonForm(String requestId, String matchId, String title, int defaultRate) {
        EditText reason = field("Reason (optional)", "");
        new FullScreenDialog.Builder(this).setTitle("Reject this coin request?").setView(reason)
                .setNegativeButton("CANCEL", null).setPositiveButton("REJECT", (dialog, which) ->
                        FirebaseRepository.rejectCoinRequest(requestId, value(reason))
                                .addOnSuccessListener(done -> { FancyText.toast(this, "Request rejected.", Toast.LENGTH_SHORT).show(); showJoinedUsers(matchId, title, defaultRate); })
                                .addOnFailureListener(this::showError)).show();
    }

    /**
     * Both fields fall back to 0 when blank or unparseable, and 0 is what this form uses for
     * "placement not set".
     */
    private void showKillsForm(String matchId, String title, String uid, DataSnapshot player, int defaultRate) {
        EditText kills = numberField("Kills", number(player, "kills", 0));
        Integer existingPlacement = player.child("placement").getValue(Integer.class);
        EditText placement = numberField("Placement / rank (optional, 0 = not set)", existingPlacement != null ? existingPlacement : 0);
        LinearLayout form = form();
        form.addView(kills);
        form.addView(placement);
        new FullScreenDialog.Builder(this).setTitle("Update verified kills").setView(form)
                .setNegativeButton("CANCEL", null).setPositiveButton("SAVE", (dialog, which) ->
                        FirebaseRepository.saveKillCount(matchId, uid, integer(kills, 0), integer(placement, 0), defaultRate)
                                .addOnSuccessListener(done -> { FancyText.toast(this, "Kills saved.", Toast.LENGTH_SHORT).show(); showJoinedUsers(matchId, title, defaultRate); })
                                .addOnFailureListener(this::showError)).show();
    }

    /**
     * Lists support conversations with a Reply button each, prefilled with any stored reply.
     */
    private void showSupport() {
        clearSection("Support chat", "Open conversations are shown here as one-to-one threads. Reply inline and mark the conversation resolved.");
        FirebaseRepository.support().addListenerForSingleValueEvent(collectionListener(snapshot -> {
            for (DataSnapshot child : snapshot.getChildren()) {
                String id = child.getKey();
                if (id == null) continue;
                // The subject is resolved once here so the card and the reply dialog title match.
                String subject = value(child, "subject", "Support conversation");
                addCard(subject, value(child, "description", "") + "\nStatus: " + value(child, "status", "OPEN"));
                addAction("Reply", v -> showReplyForm(id, subject, value(child, "reply", "")));
            }
            if (snapshot.getChildrenCount() == 0) addText("No support conversations.");
        }));
    }

    /**
     * Every send also sets the conversation status to RESOLVED, then redraws the support list.
     */
    private void showReplyForm(String id, String subject, String currentReply) {
        EditText reply = field("Reply to the user", currentReply);
        reply.setMinLines(4);
        reply.setGravity(Gravity.TOP);
        new FullScreenDialog.Builder(this).setTitle(subject).setView(reply)
                .setNegativeButton("CANCEL", null).setPositiveButton("SEND", (dialog, which) ->
                        FirebaseRepository.replyToTicket(id, value(reply), "RESOLVED")
                                .addOnSuccessListener(done -> { FancyText.toast(this, "Reply sent.", Toast.LENGTH_SHORT).show(); showSupport(); })
                                .addOnFailureListener(this::showError)).show();
    }

    /**
     * The broadcast form combines title, description and a redirect picker that
     * RedirectPickerDialog adds to the same layout.
     */
    private void showBroadcastDialog() {
        LinearLayout form = form();
        EditText title = field("Notification title", "");
        EditText description = field("Description", "");
        description.setMinLines(4);
        description.setGravity(Gravity.TOP);
        form.addView(title); form.addView(description);
        // The returned handle is read only when SEND NOW is pressed, so it reflects the final
        // choice in the picker.
        RedirectPickerDialog.Field redirectField =
                RedirectPickerDialog.addField(this, form);
        new FullScreenDialog.Builder(this).setTitle("Broadcast to all users")
                .setMessage("This creates an in-app notification and queues a device push for every user.")
                .setView(form).setNegativeButton("CANCEL", null).setPositiveButton("SEND NOW", (dialog, which) ->
                        FirebaseRepository.sendBroadcastNotification(value(title), value(description), redirectField.get())
                                        .addOnSuccessListener(done -> FancyText.toast(this, "Broadcast queued.", Toast.LENGTH_SHORT).show())
                                .addOnFailureListener(this::showError)).show();
    }

    /**
     * Chains four one-shot get calls, each started only after the previous one succeeds; any
     * failure stops the chain with an error toast, and no metric is drawn until all four have
     * returned.
     */
    private void showAnalytics() {
        clearSection("Master analytics", "Money remains separate from match-reward coins. This view surfaces both systems without allowing the operational roles to touch withdrawals.");
        FirebaseRepository.users().get().addOnSuccessListener(users ->
                FirebaseRepository.coinHistory().get().addOnSuccessListener(history ->
                        FirebaseRepository.withdrawals().get().addOnSuccessListener(withdrawals ->
                                FirebaseRepository.matches().get().addOnSuccessListener(matches -> {
                                    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                                    long now = System.currentTimeMillis(); long day = 86_400_000L;
                                    int today = 0; int week = 0;
                                    for (DataSnapshot user : users.getChildren()) {
                                        // Users without createdAt count as time 0 and so are never
                                        // new.
                                        long created = numberLong(user, "createdAt", 0L);
                                        // "Today" is a rolling 24-hour window, not the calendar
                                        // day, and every user counted here is also counted in the
                                        // week total.
                                        if (created >= now - day) today++;
                                        if (created >= now - 7 * day) week++;
                                    }
                                    int approved = 0;
                                    // Coin history is nested per user; only items whose status is
                                    // exactly APPROVED add their amount, so 50 and 20 approved
                                    // plus 30 pending gives 70.
                                    for (DataSnapshot uid : history.getChildren())
                                        for (DataSnapshot item : uid.getChildren())
                                            if ("APPROVED".equals(value(item, "status", ""))) approved += number(item, "amount", 0);
                                    addMetric("New users today", String.valueOf(today));
                                    addMetric("New users this week", String.valueOf(week));
                                    addMetric("Coins approved", String.valueOf(approved));
                                    addMetric("Withdrawal records", String.valueOf(withdrawals.getChildrenCount()));
                                    addMetric("Matches", String.valueOf(matches.getChildrenCount()));
                                }).addOnFailureListener(this::showError)).addOnFailureListener(this::showError)).addOnFailureListener(this::showError)).addOnFailureListener(this::showError);
    }

    /**
     * Lists every withdrawal record, then adds a pending count; the match is case-insensitive, so
     * "pending" counts too.
     */
    private void showWithdrawals() {
        clearSection("Withdrawals", "Master Admin visibility for the existing real-money flow. This screen does not expose it to the other three roles.");
        FirebaseRepository.withdrawals().addListenerForSingleValueEvent(collectionListener(snapshot -> {
            int pending = 0;
            for (DataSnapshot item : snapshot.getChildren()) {
                if ("PENDING".equalsIgnoreCase(value(item, "status", ""))) pending++;
                // The amount is shown as stored text, with "0" when missing or empty.
                addText(value(item, "uid", "Unknown user") + "  •  " + value(item, "status", "UNKNOWN") + "  •  ₹" + value(item, "amount", "0"));
            }
            // The metric card is added after the rows, so it appears below the list.
            addMetric("Pending withdrawals", String.valueOf(pending));
            if (snapshot.getChildrenCount() == 0) addText("No withdrawal records.");
        }));
    }

    /**
     * Every section starts the same way: clear the column, add a back button that redraws the
     * dashboard, then the heading and description.
     */
    private void clearSection(String title, String description) {
        content.removeAllViews();
        MaterialButton back = action("Back to role home", v -> renderHome());
        content.addView(back, marginParams(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        addTitle(title); addText(description);
    }

    private void addMetric(String title, String value) { addCard(title, value); }

    /**
     * A null title shows "Untitled", and a null or empty body is left out so the card holds only
     * the title.
     */
    private void addCard(String title, String body) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(0xFF140709);
        card.setStrokeColor(0xFF2E1016);
        card.setStrokeWidth(dp(1));
        card.setRadius(dp(14));
        LinearLayout inner = form();
        inner.setPadding(dp(14), dp(12), dp(14), dp(12));
        inner.addView(text(title == null ? "Untitled" : title, 16, Color.WHITE, true));
        if (body != null && !body.isEmpty()) inner.addView(text(body, 13, 0xFF9C909A, false), marginParams(MATCH_PARENT, WRAP_CONTENT, 7, 0, 0, 0));
        card.addView(inner); content.addView(card, marginParams(MATCH_PARENT, WRAP_CONTENT, 10, 0, 0, 0));
    }

    private void addTitle(String title) { content.addView(text(title, 22, Color.WHITE, true), marginParams(MATCH_PARENT, WRAP_CONTENT, 2, 0, 0, 4)); }
    private void addText(String value) { content.addView(text(value, 13, 0xFF9C909A, false), marginParams(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 8)); }
    /**
     * Joins two lines with a newline, dropping the second when it is blank: ("5", "Registered
     * accounts") gives two lines and ("5", " ") gives "5".
     */
    private String details(String first, String second) {
        return second == null || second.trim().isEmpty() ? (first == null ? "" : first) : (first == null ? "" : first) + "\n" + second;
    }

    private void addAction(String label, View.OnClickListener listener) {
        MaterialButton button = action(label, listener);
        content.addView(button, marginParams(MATCH_PARENT, WRAP_CONTENT, 8, 0, 0, 0));
    }

    /**
     * Shared button factory used for both full-width and small row actions.
     */
    private MaterialButton action(String label, View.OnClickListener listener) {
        MaterialButton button = new MaterialButton(this);
        button.setText(label); button.setTextColor(Color.WHITE); button.setOnClickListener(listener);
        button.setStrokeColorResource(R.color.blood_red);
        button.setBackgroundTintList(ColorStateList.valueOf(0xFFE22E3C));
        return button;
    }

    /**
     * Width 0 with weight 1 makes all buttons in a row share its width equally: three buttons each
     * get a third.
     */
    private void addSmallAction(LinearLayout row, String label, View.OnClickListener listener) {
        MaterialButton button = action(label, listener); button.setTextSize(11);
        row.addView(button, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); return row;
    }

    /**
     * Used both for dialog forms and as the inner layout of cards, which override the padding.
     */
    private LinearLayout form() {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(4), dp(16), dp(4)); return form;
    }

    /**
     * A null value becomes an empty field instead of failing.
     */
    private EditText field(String hint, String value) {
        EditText field = new EditText(this); field.setHint(hint); field.setText(value == null ? "" : value);
        field.setTextColor(Color.WHITE); field.setHintTextColor(0xFF6E6270);
        // Plain text input with sentence capitalization.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setMinHeight(dp(48)); return field;
    }
    /**
     * TYPE_CLASS_NUMBER without the signed or decimal flags gives a digits-only keyboard;
     * integer() still falls back to its default when the text does not parse.
     */
    private EditText numberField(String hint, int value) {
        EditText field = field(hint, String.valueOf(value)); field.setInputType(InputType.TYPE_CLASS_NUMBER); return field;
    }

    /**
     * Long overload used for epoch-millisecond release times, which are too large for an int.
     */
    private EditText numberField(String hint, long value) {
        EditText field = field(hint, String.valueOf(value)); field.setInputType(InputType.TYPE_CLASS_NUMBER); return field;
    }

    /**
     * Builds half-hour slots for the selected day. If the picked date is today, starts from the
     * current time rounded up to the next half-hour. For any other date, offers the
     * whole day from 00:00. When the selected day has no remaining slots, moves the date
     * field to the next day and refreshes.
     */
    private void refreshMatchTimeSlots(Spinner timeSpinner, Calendar selectedDay, EditText dateField) {
        // Traced: at 14:10 today the first slot is 02:30 PM, at 14:45 it is 03:00 PM; another date
        // gives 48 slots from 12:00 AM to 11:30 PM. At 23:45 today the cursor lands on the next
        // day, the list is empty and the date moves forward.
        Calendar now = Calendar.getInstance();
        // Comparing both year and day-of-year is needed because day-of-year alone repeats every
        // year.
        boolean isToday = now.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == selectedDay.get(Calendar.DAY_OF_YEAR);
        Calendar cursor = (Calendar) selectedDay.clone();
        if (isToday) {
            cursor.setTime(now.getTime());
            int minute = cursor.get(Calendar.MINUTE);
            // Seconds and milliseconds are zeroed so formatted slots fall exactly on the half
            // hour.
            cursor.set(Calendar.SECOND, 0);
            cursor.set(Calendar.MILLISECOND, 0);
            if (minute < 30) cursor.set(Calendar.MINUTE, 30);
            else { cursor.set(Calendar.MINUTE, 0); cursor.add(Calendar.HOUR_OF_DAY, 1); }
        } else {
            cursor.set(Calendar.HOUR_OF_DAY, 0); cursor.set(Calendar.MINUTE, 0);
            cursor.set(Calendar.SECOND, 0); cursor.set(Calendar.MILLISECOND, 0);
        }
        List<String> slots = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        // Slots stop at the first time that falls on another day, so the last slot is 11:30 PM.
        while (cursor.get(Calendar.DAY_OF_YEAR) == selectedDay.get(Calendar.DAY_OF_YEAR)
                && cursor.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR)) {
            slots.add(formatter.format(cursor.getTime()));
            cursor.add(Calendar.MINUTE, 30);
        }
        if (slots.isEmpty()) {
            // The recursive call ends: the advanced day is no longer today, so it always yields a
            // full day of slots.
            selectedDay.add(Calendar.DAY_OF_YEAR, 1);
            dateField.setText(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(selectedDay.getTime()));
            refreshMatchTimeSlots(timeSpinner, selectedDay, dateField);
            return;
        }
        // A new adapter each time resets the selection to the first slot of the day.
        timeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, slots));
    }

    private TextView fieldLabel(String label) {
        TextView view = text(label, 11, 0xFF9C909A, true);
        view.setPadding(0, dp(8), 0, dp(2));
        return view;
    }

    /**
     * A stored value not in the presets is inserted in order: 30 goes between 25 and 50, and a
     * negative value goes first.
     */
    private Spinner coinAmountSpinner(int defaultValue) {
        List<Integer> values = new ArrayList<>();
        for (int preset : COIN_AMOUNT_PRESETS) values.add(preset);
        // Keep the previously-configured value selectable even if it isn't one of the presets.
        if (!values.contains(defaultValue)) {
            int insertAt = 0;
            while (insertAt < values.size() && values.get(insertAt) < defaultValue) insertAt++;
            values.add(insertAt, defaultValue);
        }
        String[] amounts = new String[values.size()];
        for (int i = 0; i < values.size(); i++) amounts[i] = String.valueOf(values.get(i));
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, amounts);
        spinner.setAdapter(adapter);
        // indexOf always finds the value, since it was added above when missing.
        spinner.setSelection(values.indexOf(defaultValue));
        return spinner;
    }

    /**
     * Matches the stored type case-insensitively after trimming; null or an unknown type selects
     * SOLO at index 0.
     */
    private Spinner matchTypeSpinner(String existingValue) {
        String[] types = {"SOLO", "DUO", "SQUAD"};
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, types);
        spinner.setAdapter(adapter);
        int index = 0;
        if (existingValue != null) {
            for (int i = 0; i < types.length; i++) {
                if (types[i].equalsIgnoreCase(existingValue.trim())) {
                    index = i;
                    break;
                }
            }
        }
        spinner.setSelection(index);
        return spinner;
    }

    /**
     * Font size is given in scale-independent pixels, the unit setTextSize uses when none is
     * given.
     */
    private TextView text(String value, int size, int color, boolean bold) { TextView v=new TextView(this); v.setText(value); v.setTextSize(size); v.setTextColor(color); v.setTypeface(null, bold?Typeface.BOLD:Typeface.NORMAL); return v; }
    /**
     * Margins are taken as top, left, right, bottom in dp, which differs from setMargins' left,
     * top, right, bottom order; the method reorders them when calling it.
     */
    private LinearLayout.LayoutParams marginParams(int width, int height, int top, int left, int right, int bottom) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,height); p.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return p; }
    /**
     * The action runs only when DELETE is pressed; CANCEL does nothing.
     */
    private void confirmDelete(String message, Runnable action) { new FullScreenDialog.Builder(this).setTitle(message).setNegativeButton("CANCEL", null).setPositiveButton("DELETE", (d,w)->action.run()).show(); }
    /**
     * Adapts a snapshot callback to a ValueEventListener and sends a cancelled read to the error
     * toast.
     */
    private ValueEventListener collectionListener(Consumer<DataSnapshot> onData) { return new ValueEventListener(){@Override public void onDataChange(DataSnapshot snapshot){ onData.accept(snapshot);} @Override public void onCancelled(DatabaseError error){showError(error.toException());}}; }

    /**
     * Copies one level only: each child key maps to whatever getValue returns, so nested nodes
     * arrive as maps or lists.
     */
    private Map<String, Object> snapshotMap(DataSnapshot snapshot) { Map<String, Object> map=new HashMap<>(); for(DataSnapshot child:snapshot.getChildren()) map.put(child.getKey(), child.getValue()); return map; }
    /**
     * Snapshot readers treat a missing value as the fallback, and value() also treats an empty
     * string that way. number() parses strings, so "7" gives 7 and "7.5" gives the fallback; the
     * Map version accepts only Number values. EditText readers trim first. dp rounds
     * density-scaled pixels, and showError uses a generic message when the exception has none.
     */
    private String value(Map<String,Object> map,String key){return map==null?"":string(map,key);} private String string(Map<String,Object> map,String key){Object value=map==null?null:map.get(key); return value==null?"":String.valueOf(value);} private String value(DataSnapshot snapshot,String key,String fallback){Object raw=snapshot.child(key).getValue(); if(raw==null) return fallback; String value=String.valueOf(raw); return value.isEmpty()?fallback:value;} private int number(Map<String,Object> map,String key,int fallback){Object value=map==null?null:map.get(key); return value instanceof Number?((Number)value).intValue():fallback;} private int number(DataSnapshot snapshot,String key,int fallback){Object raw=snapshot.child(key).getValue(); if(raw==null) return fallback; try{return raw instanceof Number?((Number)raw).intValue():Integer.parseInt(String.valueOf(raw));}catch(NumberFormatException e){return fallback;}} private long numberLong(DataSnapshot snapshot,String key,long fallback){Object raw=snapshot.child(key).getValue(); if(raw==null) return fallback; try{return raw instanceof Number?((Number)raw).longValue():Long.parseLong(String.valueOf(raw));}catch(NumberFormatException e){return fallback;}} private int integer(EditText field,int fallback){try{return Integer.parseInt(value(field));}catch(NumberFormatException e){return fallback;}} private long longValue(EditText field,long fallback){try{return Long.parseLong(value(field));}catch(NumberFormatException e){return fallback;}} private String value(EditText field){return field.getText()==null?"":field.getText().toString().trim();} private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);} private void showError(Exception error){FancyText.toast(this,error.getMessage()==null?"Something went wrong.":error.getMessage(),Toast.LENGTH_LONG).show();}
    /**
     * The listener is removed from all three references because it may be attached to any of them;
     * this runs before super.onDestroy.
     */
    @Override protected void onDestroy(){ if(activeListener!=null){FirebaseRepository.tournaments().removeEventListener(activeListener);FirebaseRepository.matches().removeEventListener(activeListener);FirebaseRepository.support().removeEventListener(activeListener);} super.onDestroy(); }
}
