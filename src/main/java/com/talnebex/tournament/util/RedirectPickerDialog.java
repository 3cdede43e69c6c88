/*
 * Builds a full-screen admin dialog for choosing where a tapped notification sends the player: a
 * fixed user-panel screen, a game category, or a match loaded from Firebase. The choice lives only
 * in the field current. Every tap goes through selectTarget, and refreshSelection then redraws the
 * big preview, the hint, the strip highlight and both lists from that field. Categories and
 * matches are read once, asynchronously, into lists that the render methods rebuild rows from.
 * Confirming passes current to the callback; the static addField embeds a row in another form that
 * opens this dialog and keeps the pick in a Field.
 */
package com.talnebex.tournament.util;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnebex.tournament.data.FirebaseRepository;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Admin-side picker for a "Redirect Content" target with a screen preview
 * drawn by {@link ScreenPreviewView}. Selecting a target updates the big
 * preview panel at the top and the highlight inside the horizontal
 * user-panel strip. On confirm it hands back a {@link NotificationRedirect.Target}.
 */
public class RedirectPickerDialog extends Dialog {

    /**
     * Receives the selection only when the user confirms with SELECT THIS; the back button and
     * CANCEL dismiss the dialog without calling it.
     */
    public interface Callback {
        void onPicked(NotificationRedirect.Target target);
    }

    /** The 15 user-panel destinations: {type, label}. */
    private static final String[][] SCREENS = {
            {"HOME", "Home"},
            {"LEADERBOARD", "Leaderboard"},
            {"WALLET", "Wallet"},
            {"ADD_MONEY", "Add Money"},
            {"PROFILE", "Profile"},
            {"NOTIFICATIONS", "Notifications"},
            {"MY_UPCOMING", "My Upcoming"},
            {"MY_ONGOING", "My Ongoing"},
            {"MY_COMPLETED", "My Completed"},
            {"MATCH_HISTORY", "Match History"},
            {"GALLERY", "Esports Games"},
            {"SUPPORT", "Support"},
            {"SUPPORT_CHAT", "Support Chat"},
            {"FAQ", "FAQ"},
            {"ABOUT", "About Us"}
    };

    /** Accent blue and the light blue used to highlight the selection. */
    private static final int BLUE = 0xFF2563EB;
    private static final int BLUE_SOFT = 0xFFDBEAFE;
    /**
     * Text colour for titles and values; MUTED is used for captions, hints and empty-list
     * messages, and PAGE_BG fills the dialog behind the white cards.
     */
    private static final int INK = 0xFF1C1C1E;
    private static final int MUTED = 0xFF68686D;
    private static final int PAGE_BG = 0xFFF6F5F2;

    /**
     * Used to build every view, by dp() to read the display density, and by the Firebase
     * availability checks before loading.
     */
    private final Context ctx;
    private final Callback callback;
    /**
     * Holds the selection. Change it only through selectTarget so that the preview, the strip and
     * the list highlights are redrawn to match.
     */
    private NotificationRedirect.Target current;

    private ScreenPreviewView bigPreview;     // large preview panel on top
    private TextView selectedLabel;
    private TextView selectedHint;
    /**
     * Parallel lists filled together in build(): index i of stripTypes is the screen type of the
     * card at index i of stripCards, so refreshSelection can highlight cards by type.
     */
    private final List<View> stripCards = new ArrayList<>();
    private final List<String> stripTypes = new ArrayList<>();

    private LinearLayout categoryList;
    private LinearLayout matchList;
    /**
     * Filled by the one-shot Firebase listeners and read by the render methods; both start empty,
     * so the first render shows the empty-list messages.
     */
    private final List<Item> categories = new ArrayList<>();
    private final List<Item> matches = new ArrayList<>();
    /**
     * Trimmed, lower-cased search text from the match search box; an empty string means no
     * filtering.
     */
    private String matchQuery = "";

    /**
     * A null initial is stored as the none target. build() must run first because refreshSelection
     * writes into bigPreview, selectedLabel and the list containers it creates. The two loads only
     * register listeners, so the refreshSelection call renders the empty lists at once and the
     * listeners render again when data arrives.
     */
    public RedirectPickerDialog(Context context, NotificationRedirect.Target initial, Callback callback) {
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        this.ctx = context;
        this.callback = callback;
        this.current = initial == null ? NotificationRedirect.none() : initial;
        build();
        loadCategories();
        loadMatches();
        refreshSelection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.talnebex.tournament.util.FancyText.attach(getWindow());
    }

    /**
     * Creates the whole view tree once: a fixed header, a scrolling body (preview card, screen
     * strip, category list, search box, match list) and a fixed action bar under the scroll area.
     */
    private void build() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PAGE_BG);
        root.setFitsSystemWindows(true);

        // Header with a round back button that cancels the dialog.
        LinearLayout header = new LinearLayout(ctx);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp(14), dp(10), dp(14), dp(10));
        header.setElevation(dp(2));
        TextView back = new TextView(ctx);
        back.setText("\u2039");
        back.setTextSize(28);
        back.setTextColor(INK);
        back.setGravity(Gravity.CENTER);
        back.setBackground(round(Color.WHITE, 20));
        back.setElevation(dp(3));
        // Cancels without calling the callback, so anything picked since the dialog opened is
        // dropped.
        back.setOnClickListener(v -> cancel());
        header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout hText = new LinearLayout(ctx);
        hText.setOrientation(LinearLayout.VERTICAL);
        hText.setPadding(dp(12), 0, 0, 0);
        hText.addView(text("Redirect content", 19, INK, true));
        hText.addView(text("Player will land here when the notification is tapped", 11, MUTED, false));
        header.addView(hText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView scroll = new ScrollView(ctx);
        scroll.setFillViewport(false);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(14), dp(16), dp(20));
        scroll.addView(body, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area whatever height is left between header and
        // action bar, so both bars stay on screen however long the lists get.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // --- Big preview panel + selected info ------------------------------
        LinearLayout bigCard = new LinearLayout(ctx);
        bigCard.setOrientation(LinearLayout.HORIZONTAL);
        bigCard.setGravity(Gravity.CENTER_VERTICAL);
        bigCard.setBackground(round(Color.WHITE, 18));
        bigCard.setElevation(dp(5));
        bigCard.setPadding(dp(12), dp(12), dp(14), dp(12));
        bigPreview = new ScreenPreviewView(ctx);
        bigCard.addView(bigPreview, new LinearLayout.LayoutParams(dp(116), dp(232)));

        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(14), 0, 0, 0);
        info.addView(text("PLAYER WILL SEE", 10, MUTED, true));
        selectedLabel = text("", 18, INK, true);
        selectedLabel.setPadding(0, dp(4), 0, dp(4));
        info.addView(selectedLabel);
        selectedHint = text("", 12, MUTED, false);
        info.addView(selectedHint);
        MaterialButton clear = pill("NO REDIRECT", false);
        // Only changes the selection to none; the user must still press SELECT THIS for the
        // callback to receive it.
        clear.setOnClickListener(v -> selectTarget(NotificationRedirect.none()));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38));
        clp.topMargin = dp(14);
        info.addView(clear, clp);
        bigCard.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        body.addView(bigCard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // --- Horizontal scrollable strip of 15 screens ----------------------
        body.addView(section("USER PANEL - TAP A SCREEN"));
        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        LinearLayout strip = new LinearLayout(ctx);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setPadding(dp(2), dp(6), dp(2), dp(14));
        // One card per SCREENS entry, in array order; each card and its type are appended to the
        // two parallel lists in the same pass, keeping their indexes aligned.
        for (String[] s : SCREENS) {
            // Held in final locals so the click lambda below captures this entry's type and label.
            final String type = s[0];
            final String label = s[1];
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(dp(6), dp(8), dp(6), dp(8));

            ScreenPreviewView thumb = new ScreenPreviewView(ctx);
            thumb.setScreen(type, label);
            card.addView(thumb, new LinearLayout.LayoutParams(dp(84), dp(168)));

            TextView name = text(label, 11, INK, true);
            name.setGravity(Gravity.CENTER);
            name.setSingleLine(true);
            name.setPadding(0, dp(4), 0, 0);
            card.addView(name, new LinearLayout.LayoutParams(dp(84), WRAP_CONTENT));

            // Screen targets carry an empty id; the label is passed as the display name.
            card.setOnClickListener(v -> selectTarget(new NotificationRedirect.Target(type, "", label)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = dp(10);
            strip.addView(card, lp);
            stripCards.add(card);
            stripTypes.add(type);
        }
        hs.addView(strip);
        body.addView(hs, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // --- Game categories ------------------------------------------------
        body.addView(section("GAME CATEGORIES"));
        categoryList = new LinearLayout(ctx);
        categoryList.setOrientation(LinearLayout.VERTICAL);
        body.addView(categoryList, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // --- Matches / tournaments -------------------------------------------
        body.addView(section("MATCHES / TOURNAMENTS"));
        EditText search = new EditText(ctx);
        search.setHint("Search match title");
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(INK);
        search.setHintTextColor(MUTED);
        search.setBackground(round(Color.WHITE, 14));
        search.setElevation(dp(2));
        search.setPadding(dp(14), dp(12), dp(14), dp(12));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Normalises the query once per edit so renderMatches can use a plain contains on
                // each lower-cased title; typing " Finals " filters on "finals". A null Editable
                // is treated as an empty query, which shows every match.
                matchQuery = s == null ? "" : s.toString().trim().toLowerCase(Locale.ROOT);
                renderMatches();
            }
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        slp.bottomMargin = dp(8);
        body.addView(search, slp);
        matchList = new LinearLayout(ctx);
        matchList.setOrientation(LinearLayout.VERTICAL);
        body.addView(matchList, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // --- Action bar --------------------------------------------------------
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        bar.setElevation(dp(8));
        bar.setPadding(dp(16), dp(12), dp(16), dp(12));
        MaterialButton cancel = pill("CANCEL", false);
        cancel.setOnClickListener(v -> cancel());
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, dp(50), 1f);
        cl.rightMargin = dp(10);
        bar.addView(cancel, cl);
        MaterialButton confirm = pill("SELECT THIS", true);
        confirm.setOnClickListener(v -> {
            // Hands back whatever current holds, including the none target, then closes the
            // dialog; the null check allows the dialog to be used without a callback.
            if (callback != null) callback.onPicked(current);
            dismiss();
        });
        // Weights 1 and 1.4 give the confirm button 1.4 / 2.4, about 58 %, of the bar width left
        // after the cancel button's right margin.
        bar.addView(confirm, new LinearLayout.LayoutParams(0, dp(50), 1.4f));
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * The single path for changing the selection. A null target is stored as none so that
     * refreshSelection and the render methods can read current.type and current.id without null
     * checks.
     */
    private void selectTarget(NotificationRedirect.Target t) {
        current = t == null ? NotificationRedirect.none() : t;
        refreshSelection();
    }

    /** Update the big panel, the info text and the strip highlight. */
    private void refreshSelection() {
        // The big preview and the label both use NotificationRedirect.label, so a category or
        // match shows its stored title here.
        bigPreview.setScreen(current.type, NotificationRedirect.label(current));
        selectedLabel.setText(NotificationRedirect.label(current));
        selectedHint.setText(hintFor(current));

        // Cards are matched on type alone, and no SCREENS type is CATEGORY or MATCH, so selecting
        // a category or a match leaves every strip card unhighlighted.
        for (int i = 0; i < stripCards.size(); i++) {
            boolean on = stripTypes.get(i).equals(current.type);
            stripCards.get(i).setBackground(round(on ? BLUE_SOFT : Color.WHITE, 16));
            stripCards.get(i).setElevation(dp(on ? 8 : 3));
        }
        // Both lists are rebuilt rather than updated, because each row fixes its selected look
        // when it is created.
        renderCategories();
        renderMatches();
    }

    /**
     * None is checked first, so the switch only sees real types; every type not listed there,
     * which covers all strip screens, gets the generic screen hint.
     */
    private String hintFor(NotificationRedirect.Target t) {
        if (t.isNone()) return "Tapping the notification only opens the app.";
        switch (t.type) {
            case "CATEGORY": return "Opens this game's Ongoing / Upcoming / Resulted match list.";
            case "MATCH": return "Opens the match page (join / room details). Completed matches open the result.";
            case "RESULT": return "Opens the published result and leaderboard.";
            default: return "Opens this screen directly in the user app.";
        }
    }

    // --- data loading ---------------------------------------------------------

    private void loadCategories() {
        // Without Firebase no listener is added, and the list keeps the "No categories found." row
        // from the first render.
        if (!FirebaseRepository.isFirebaseAvailable(ctx)) return;
        // A single read, not a live listener, so changes in the database while the dialog is open
        // do not appear.
        FirebaseRepository.gameModes().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                categories.clear();
                for (DataSnapshot c : s.getChildren()) {
                    String title = c.child("title").getValue(String.class);
                    Boolean active = c.child("active").getValue(Boolean.class);
                    // Blank titles are skipped. Only an explicit active = false hides a category,
                    // so a category with no active value is listed.
                    if (title == null || title.trim().isEmpty()) continue;
                    if (Boolean.FALSE.equals(active)) continue;
                    // The snapshot key becomes the id stored in CATEGORY targets and compared in
                    // renderCategories.
                    categories.add(new Item(c.getKey(), title.trim(), ""));
                }
                renderCategories();
            }
            // On a failed read the list is redrawn from whatever it already holds.
            @Override public void onCancelled(DatabaseError e) { renderCategories(); }
        });
    }

    private void loadMatches() {
        if (!FirebaseRepository.isFirebaseAvailable(ctx)) return;
        // Ordering by startAt and keeping the last 80 returns the 80 latest start times, delivered
        // in ascending order.
        FirebaseRepository.tournaments()
                .orderByChild("startAt").limitToLast(80)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot s) {
                        matches.clear();
                        // Collected in arrival order first so the list can be reversed before it
                        // is published into matches.
                        List<Item> recent = new ArrayList<>();
                        for (DataSnapshot c : s.getChildren()) {
                            String title = c.child("title").getValue(String.class);
                            String status = c.child("status").getValue(String.class);
                            if (title == null || title.trim().isEmpty()) continue;
                            // A missing status becomes an empty string, which renderMatches shows
                            // as "Match".
                            recent.add(new Item(c.getKey(), title.trim(), status == null ? "" : status));
                        }
                        // Newest start time first.
                        for (int i = recent.size() - 1; i >= 0; i--) matches.add(recent.get(i));
                        renderMatches();
                    }
                    @Override public void onCancelled(DatabaseError e) { renderMatches(); }
                });
    }

    private void renderCategories() {
        // Returns early if called before build() has created the container.
        if (categoryList == null) return;
        categoryList.removeAllViews();
        // This message also shows while the read is still pending.
        if (categories.isEmpty()) {
            categoryList.addView(text("No categories found.", 13, MUTED, false));
            return;
        }
        for (Item it : categories) {
            // Only a CATEGORY target whose id equals this row's key counts as selected.
            boolean sel = "CATEGORY".equals(current.type) && it.id.equals(current.id);
            categoryList.addView(row(it.title, "Category", sel,
                    v -> selectTarget(new NotificationRedirect.Target("CATEGORY", it.id, it.title))));
        }
    }

    private void renderMatches() {
        if (matchList == null) return;
        matchList.removeAllViews();
        int shown = 0;
        for (Item it : matches) {
            // Case-insensitive substring match against the normalised query; the query "cup" keeps
            // a title such as "Winter CUP 3".
            if (!matchQuery.isEmpty() && !it.title.toLowerCase(Locale.ROOT).contains(matchQuery)) continue;
            // A RESULT target with the same id also marks the row, but tapping a row always builds
            // a MATCH target, so a RESULT re-picked here becomes MATCH.
            boolean sel = ("MATCH".equals(current.type) || "RESULT".equals(current.type))
                    && it.id.equals(current.id);
            String sub = it.status.isEmpty() ? "Match" : it.status.toUpperCase(Locale.ROOT);
            matchList.addView(row(it.title, sub, sel,
                    v -> selectTarget(new NotificationRedirect.Target("MATCH", it.id, it.title))));
            // Draws at most 60 of the up to 80 loaded matches; the counter is raised before the
            // test, so the loop stops right after the 60th row it adds.
            if (++shown >= 60) break;
        }
        if (shown == 0) {
            // Zero rows means either nothing is loaded ("No matches yet.") or the query filtered
            // out every loaded match ("No match found.").
            matchList.addView(text(matches.isEmpty() ? "No matches yet." : "No match found.", 13, MUTED, false));
        }
    }

    // --- view helpers ------------------------------------------------------------

    private View row(String title, String sub, boolean selected, View.OnClickListener click) {
        // Selected rows get the soft blue fill, a higher elevation and a SELECTED tag on the
        // right. The row sets its own layout params with a bottom margin, so callers add it with a
        // plain addView.
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(round(selected ? BLUE_SOFT : Color.WHITE, 14));
        row.setElevation(dp(selected ? 5 : 2));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t = text(title, 14, INK, true);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        col.addView(t);
        col.addView(text(sub, 11, MUTED, false));
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        if (selected) row.addView(text("SELECTED", 10, BLUE, true));
        row.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        row.setLayoutParams(lp);
        return row;
    }

    private View section(String label) {
        // The larger top padding spaces each block of the body away from the one above it.
        TextView tv = text(label, 11, MUTED, true);
        tv.setLetterSpacing(0.08f);
        tv.setPadding(dp(2), dp(18), 0, dp(4));
        return tv;
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView v = new TextView(ctx);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(color);
        // A null typeface with a style keeps the default font family and only switches between
        // bold and normal.
        v.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        return v;
    }

    /**
     * Filled buttons get a blue tint and white text, the others a white tint and ink text. Zero
     * top and bottom insets make the height given in the layout params the visible height of the
     * button.
     */
    private MaterialButton pill(String label, boolean filled) {
        MaterialButton b = new MaterialButton(ctx);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(13);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setInsetTop(0);
        b.setInsetBottom(0);
        b.setCornerRadius(dp(14));
        b.setElevation(dp(filled ? 4 : 2));
        b.setTextColor(filled ? Color.WHITE : INK);
        b.setBackgroundTintList(ColorStateList.valueOf(filled ? BLUE : Color.WHITE));
        b.setStrokeWidth(0);
        return b;
    }

    /**
     * Takes the radius in dp and converts it here, so callers pass plain values such as 14.
     */
    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: at density 2.75, dp(14) is 38.5 and becomes 39.
        return Math.round(ctx.getResources().getDisplayMetrics().density * value);
    }

    /** Holds the redirect target chosen through a field added by {@link #addField}. */
    public static final class Field {
        /**
         * Starts as none and is replaced only by the picker callback set up in addField; forms
         * read the current pick through get().
         */
        private NotificationRedirect.Target target = NotificationRedirect.none();
        public NotificationRedirect.Target get() { return target; }
    }

    /**
     * Adds a "Redirect Content" field to {@code form}: a bold caption, then a
     * rounded row with the current value and a SELECT chip; tapping the row
     * opens {@link RedirectPickerDialog}.
     */
    public static Field addField(android.content.Context context, android.widget.LinearLayout form) {
        Field field = new Field();
        // Sizes here are worked out from the density inline because this static method cannot call
        // the instance helper dp().
        float d = context.getResources().getDisplayMetrics().density;
        TextView label = new TextView(context);
        label.setText("REDIRECT CONTENT (opens on tap)");
        label.setTextSize(11);
        label.setTextColor(MUTED);
        label.setTypeface(null, android.graphics.Typeface.BOLD);
        label.setLetterSpacing(0.06f);
        label.setPadding(0, Math.round(12 * d), 0, Math.round(4 * d));
        form.addView(label);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        android.graphics.drawable.GradientDrawable box = new android.graphics.drawable.GradientDrawable();
        box.setColor(Color.WHITE);
        box.setCornerRadius(14 * d);
        row.setBackground(box);
        row.setElevation(4 * d);
        row.setPadding(Math.round(14 * d), Math.round(12 * d), Math.round(14 * d), Math.round(12 * d));

        TextView value = new TextView(context);
        // Shows the label of the none target until a pick is made.
        value.setText(NotificationRedirect.label(field.target));
        value.setTextSize(14);
        value.setTextColor(INK);
        value.setTypeface(null, android.graphics.Typeface.BOLD);
        value.setSingleLine(true);
        value.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(value, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        TextView select = new TextView(context);
        select.setText("SELECT");
        select.setTextSize(12);
        select.setTextColor(Color.WHITE);
        select.setTypeface(null, android.graphics.Typeface.BOLD);
        select.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable chip = new android.graphics.drawable.GradientDrawable();
        chip.setColor(BLUE);
        chip.setCornerRadius(12 * d);
        select.setBackground(chip);
        select.setPadding(Math.round(14 * d), Math.round(8 * d), Math.round(14 * d), Math.round(8 * d));
        row.addView(select, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        // Each tap opens a new dialog seeded with the stored value. Its callback saves the pick,
        // turning null into none, and updates the row text; nothing else is kept from the dialog
        // after it closes.
        row.setOnClickListener(v -> new RedirectPickerDialog(context, field.target, picked -> {
            field.target = picked == null ? NotificationRedirect.none() : picked;
            value.setText(NotificationRedirect.label(field.target));
        }).show());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Math.round(2 * d);
        lp.bottomMargin = Math.round(6 * d);
        form.addView(row, lp);
        return field;
    }

    /**
     * Holder shared by both lists: id is the snapshot key, title is trimmed and non-blank, and
     * status is empty for categories and for matches that have none.
     */
    private static final class Item {
        final String id;
        final String title;
        final String status;

        Item(String id, String title, String status) {
            this.id = id;
            this.title = title;
            this.status = status;
        }
    }
}
