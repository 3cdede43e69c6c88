/*
 * Builds a search bar and a results column entirely in code, and runs a prefix lookup of public
 * player profiles as the user types. Text changes schedule a delayed search on the main-thread
 * handler, and the keyboard's search action runs it at once. Each text change and each search
 * bumps the shared generation counter; a search then shows a status line and issues a one-shot
 * ordered database query. The query's callback rebuilds the results column with one card per
 * profile, unless a text change, newer search or detach has bumped the counter since. Cards open
 * the profile screen, while openGlobalSearchOnTap turns the bar into a launcher for a separate
 * search screen instead.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.tournament.GlobalSearchActivity;
import com.talnebex.tournament.PlayerProfileActivity;
import com.talnebex.tournament.R;
import com.talnebex.tournament.data.FirebaseRepository;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

/**
 * The always-visible player search bar: a rainbow-bordered glass pill, a
 * rounded live results panel directly beneath it (NOT an overlay — it makes
 * room, so nothing else on screen ever hides), and a generation-guarded
 * on-demand search against the public profile index only. Each result row
 * opens the player's public profile.
 *
 * <p>Self-contained by design: it inflates nothing and shows plain Views you
 * can drop inside any container, e.g. {@code new PlayerSearchView(this, uid)}.</p>
 *
 * <p>Behaviour details that matter:</p>
 * <ul>
 *   <li>Search is fired only after {@value #DEBOUNCE_MS}ms of inactivity or on
 *       the keyboard's search action — never per keystroke.</li>
 *   <li>Results are strictly {@code startAt/endAt} on the normalised
 *       {@code nameLower} index (prefix); only the indexed prefix query is
 *       used (no full-collection scan).</li>
 *   <li>A generation counter makes a late response from a superseded query a
 *       no-op — fast typing can never flash stale results.</li>
 *   <li>Callbacks/handler are torn down on detach, and "YOU" is tagged on the
 *       caller's own row.</li>
 * </ul>
 */
public class PlayerSearchView extends LinearLayout {

    /**
     * Every text change restarts this delay, so a search runs only once typing pauses this long;
     * typing "a", "ab", "abc" with gaps under 350 ms produces a single search for "abc".
     */
    private static final long DEBOUNCE_MS = 350L;
    /**
     * Passed to limitToFirst, so at most 25 cards are built per search.
     */
    private static final int MAX_RESULTS = 25;

    private static final int INK = 0xFF101936;
    private static final int MUTED = 0xFF5B6784;
    private static final int BLUE = 0xFF2F6FED;
    private static final int VIOLET = 0xFF7C5CE8;
    private static final int PINK = 0xFFEC4899;

    /**
     * Compared with each result key in buildCard to decide whether to add the YOU tag; a null
     * argument is stored as an empty string so the field is never null.
     */
    private final String selfUid;
    /**
     * Bound to the main looper so debounced searches run on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by every text change, every search and by detach; a query callback holding an older
     * value returns without touching the views. For example, a search for "ab" takes gen 1, then
     * typing "c" bumps it to 2, so a late reply for "ab" sees 1 != 2 and is dropped even while
     * "abc" still waits for its debounce.
     */
    private int generation = 0;

    private final EditText input;
    private final ImageView clear;
    private final LinearLayout results;

    /**
     * The most recently scheduled debounced search, kept so it can be cancelled before a new one
     * is posted or when the search key is pressed.
     */
    private Runnable pending;

    public PlayerSearchView(Context context, String selfUid) {
        super(context);
        this.selfUid = selfUid == null ? "" : selfUid;
        setOrientation(VERTICAL);

        // --- The pill: a 2dp rainbow ring around a glass surface. The gradient
        //     is drawn into padding so it reads as a crisp gradient outline.
        LinearLayout galaxy = new LinearLayout(context);
        // The 2dp padding leaves a band of the gradient background showing around the white child,
        // and that band forms the ring.
        galaxy.setPadding(dp(2), dp(2), dp(2), dp(2));
        GradientDrawable ring = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{BLUE, VIOLET, PINK});
        ring.setCornerRadius(dp(20));
        galaxy.setBackground(ring);
        galaxy.setElevation(dp(3));

        LinearLayout glass = new LinearLayout(context);
        glass.setOrientation(HORIZONTAL);
        glass.setGravity(Gravity.CENTER_VERTICAL);
        glass.setPadding(dp(16), 0, dp(8), 0);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(Color.WHITE);
        // Slightly smaller radius than the ring's 20dp, so the inner surface's curve sits inside
        // the 2dp band.
        surface.setCornerRadius(dp(18));
        glass.setBackground(surface);

        ImageView glyph = new ImageView(context);
        glyph.setImageResource(R.drawable.ic_pf_search);
        glass.addView(glyph, new LayoutParams(dp(22), dp(22)));

        input = new EditText(context);
        input.setHint("Search anything in the app");
        input.setHintTextColor(0xFF9AA5BD);
        input.setTextColor(INK);
        input.setTextSize(14.5f);
        input.setSingleLine(true);
        input.setBackground(null);
        input.setPadding(dp(10), dp(14), dp(6), dp(14));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Disable keyboard suggestions in this box.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Zero width with weight 1 lets the field take whatever width the glyph and clear button
        // leave.
        glass.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        clear = new ImageView(context);
        clear.setImageResource(R.drawable.ic_pf_clear);
        clear.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Hidden until the field holds text; afterTextChanged toggles it on every change.
        clear.setVisibility(GONE);
        clear.setContentDescription("Clear");
        // Clearing goes through the text watcher, which hides this button and schedules a search
        // for the empty string; that search empties and hides the results panel.
        clear.setOnClickListener(v -> input.setText(""));
        glass.addView(clear, new LayoutParams(dp(38), dp(38)));

        galaxy.addView(glass, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        addView(galaxy, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // --- The rounded, distinct results panel: a column of gradient cards,
        //     pushing content below it down (no overlay, nothing hidden).
        results = new LinearLayout(context);
        results.setOrientation(VERTICAL);
        // Stays GONE while the query is empty, so it takes no space until a search runs.
        results.setVisibility(GONE);
        LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(12);
        addView(results, rp);

        // --- Debounced trigger (live list) + explicit submit.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() == 0 ? GONE : VISIBLE);
                // Any change makes a reply still in flight stale, before the debounced search runs.
                generation++;
                // Cancelling the previous runnable before posting is what makes this a debounce
                // rather than one search per keystroke.
                if (pending != null) handler.removeCallbacks(pending);
                // Captures the text now, so the delayed search uses exactly what was typed at this
                // change.
                String typed = s.toString();
                pending = () -> search(typed);
                handler.postDelayed(pending, DEBOUNCE_MS);
            }
        });
        input.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                // Drops the queued debounced search so the same text is not searched twice.
                if (pending != null) handler.removeCallbacks(pending);
                search(input.getText().toString());
                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard once results are requested; getSystemService can return null,
                // hence the check.
                if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                // Consumes the action so no default editor handling follows it.
                return true;
            }
            return false;
        });
    }

    /**
     * Turn this (in-place) pill into a tap-to-open launcher for
     * {@link com.talnebex.tournament.GlobalSearchActivity}. The field stops
     * accepting focus/keyboard so a tap performs only the navigation.
     */
    public void openGlobalSearchOnTap() {
        // With focus disabled, a tap no longer opens the keyboard or places a cursor; it reaches
        // the click listener instead.
        input.setFocusable(false);
        input.setFocusableInTouchMode(false);
        input.setCursorVisible(false);
        View.OnClickListener open = v -> getContext().startActivity(
                new Intent(getContext(), GlobalSearchActivity.class)
                        .putExtra("mode", "user"));
        input.setOnClickListener(open);
        // Also set on the whole view, so taps on the glyph or the padding around the field
        // navigate too.
        setOnClickListener(open);
    }

    // --- Search ------------------------------------------------------------------

    private void search(String raw) {
        // Trims, lower-cases with the root locale and collapses whitespace runs, so "  Ana   MARIA
        // " becomes "ana maria" to match lower-case nameLower values; a null argument becomes
        // empty.
        final String q = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        // Taken before the empty check, so clearing the field also invalidates any reply still in
        // flight.
        final int gen = ++generation;

        if (q.isEmpty()) {
            results.removeAllViews();
            results.setVisibility(GONE);
            return;
        }
        results.setVisibility(VISIBLE);
        // Shown before the readiness check; if the repository is not ready, the next line replaces
        // it with the unavailable message and no query is made.
        showStatus("Searching…");

        if (!FirebaseRepository.isReady(getContext())) {
            showStatus("Search is unavailable right now.");
            return;
        }

        // A prefix range on nameLower: startAt q and endAt q plus a very high code point cover
        // every key that begins with q, so "ana" matches "ana" and "anastasia" but not "banana". A
        // single-value listener fires once, so no listener needs removing later.
        FirebaseRepository.publicProfiles()
                .orderByChild("nameLower")
                .startAt(q)
                .endAt(q + "\uf8ff")
                .limitToFirst(MAX_RESULTS)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot snapshot) {
                        if (gen != generation) return; // a newer query superseded this one
                        // Clearing here also removes the Searching… status line.
                        results.removeAllViews();
                        int shown = 0;
                        for (DataSnapshot child : snapshot.getChildren()) {
                            // Entries without a key, or with a missing or empty name, are skipped
                            // and not counted, so a reply made only of such entries still ends in
                            // the no-result message.
                            if (child.getKey() == null) continue;
                            String name = str(child.child("name").getValue());
                            if (name.isEmpty()) continue;
                            results.addView(buildCard(child.getKey(), name,
                                    str(child.child("bio").getValue()),
                                    str(child.child("photoUrl").getValue())));
                            shown++;
                        }
                        // Quotes the user's trimmed input rather than the normalised q, which
                        // keeps their casing; raw cannot be null here, because a null raw yields
                        // an empty q and returned earlier.
                        if (shown == 0) showStatus("No player found for “" + raw.trim() + "”");
                    }
                    @Override public void onCancelled(DatabaseError error) {
                        // A failure for a superseded query is ignored in the same way as a stale
                        // success.
                        if (gen == generation) showStatus("Could not search. Try again.");
                    }
                });
    }

    /**
     * Replaces every child of the results panel with one centred message, so a status and cards
     * never appear together.
     */
    private void showStatus(String message) {
        results.removeAllViews();
        TextView t = new TextView(getContext());
        t.setText(message);
        t.setTextColor(MUTED);
        t.setTextSize(13);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(14), dp(8), dp(14));
        results.addView(t, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one tappable result row: a ringed avatar, the name with an optional YOU tag, and up
     * to two bio lines. photoUrl and bio are non-null because str turns missing values into empty
     * strings.
     */
    private View buildCard(String uid, String name, String bio, String photoUrl) {
        final Context c = getContext();

        LinearLayout card = new LinearLayout(c);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(12), dp(12), dp(14), dp(12));
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.WHITE, Color.WHITE, 0xFFEEF3FF});
        cardBg.setCornerRadius(dp(20));
        // dp accepts a float, so 1.5dp rounds to 3px at density 2.
        cardBg.setStroke(dp(1.5f), 0xFFC9D8FB);
        card.setBackground(cardBg);
        card.setElevation(dp(2));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        card.setLayoutParams(lp);

        // Gradient-ring avatar (photo when available, else a profile glyph on white).
        LinearLayout ring = new LinearLayout(c);
        ring.setGravity(Gravity.CENTER);
        ring.setPadding(dp(2.5f), dp(2.5f), dp(2.5f), dp(2.5f));
        GradientDrawable ringBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF38BDF8, 0xFF6366F1, PINK});
        ringBg.setShape(GradientDrawable.OVAL);
        ring.setBackground(ringBg);

        ImageView avatar = new ImageView(c);
        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.OVAL);
        inner.setColor(Color.WHITE);
        avatar.setBackground(inner);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An empty URL shows the profile glyph with wide padding so the icon sits small inside the
        // white circle; a photo gets only 2dp so it nearly fills it.
        if (photoUrl.isEmpty()) {
            avatar.setPadding(dp(12), dp(12), dp(12), dp(12));
            avatar.setImageResource(R.drawable.ic_profile);
        } else {
            avatar.setPadding(dp(2), dp(2), dp(2), dp(2));
            try {
                Glide.with(avatar).load(photoUrl)
                        .transform(new CircleCrop()).into(avatar);
            } catch (RuntimeException e) {
                avatar.setPadding(dp(12), dp(12), dp(12), dp(12));
                avatar.setImageResource(R.drawable.ic_profile);
            }
        }
        ring.addView(avatar, new LayoutParams(dp(54), dp(54)));
        // 59dp equals the 54dp avatar plus 2.5dp padding on each side, so the gradient shows as an
        // even ring.
        card.addView(ring, new LayoutParams(dp(59), dp(59)));

        // Name (+YOU tag) and up to two muted bio lines.
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the text column the space left after the avatar, letting
        // the name ellipsize instead of widening the card.
        LayoutParams cp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        cp.leftMargin = dp(12);
        card.addView(col, cp);

        LinearLayout nameRow = new LinearLayout(c);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView n = new TextView(c);
        n.setText(name);
        n.setTextColor(INK);
        n.setTextSize(15);
        n.setTypeface(null, Typeface.BOLD);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(n, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Marks the signed-in user's own row by comparing the result key with selfUid.
        if (uid.equals(selfUid)) {
            TextView you = new TextView(c);
            you.setText("YOU");
            you.setTextColor(Color.WHITE);
            you.setTextSize(9);
            you.setTypeface(null, Typeface.BOLD);
            you.setPadding(dp(7), dp(1), dp(7), dp(1));
            GradientDrawable tag = new GradientDrawable();
            tag.setColor(BLUE);
            tag.setCornerRadius(dp(10));
            you.setBackground(tag);
            LayoutParams yt = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            yt.leftMargin = dp(8);
            nameRow.addView(you, yt);
        }
        col.addView(nameRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView b = new TextView(c);
        boolean hasBio = !bio.trim().isEmpty();
        // Only a non-blank bio goes through FancyText.plain, after trimming; a blank one shows the
        // italic placeholder in the lighter hint colour.
        b.setText(hasBio ? FancyText.plain(bio.trim()) : "No bio yet");
        b.setTextColor(hasBio ? MUTED : 0xFF9AA5BD);
        b.setTextSize(12.5f);
        if (!hasBio) b.setTypeface(null, Typeface.ITALIC);
        b.setMaxLines(2);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setLineSpacing(dp(2), 1f);
        LayoutParams bp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(3);
        col.addView(b, bp);

        // The extras carry the bio and photoUrl strings as received, not the trimmed display text.
        card.setOnClickListener(v -> c.startActivity(new Intent(c, PlayerProfileActivity.class)
                .putExtra("uid", uid)
                .putExtra("name", name)
                .putExtra("bio", bio)
                .putExtra("photo", photoUrl)));
        return card;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The null token removes every queued runnable, including any pending debounced search.
        handler.removeCallbacksAndMessages(null);
        generation++; // neutralise any in-flight listener
        super.onDetachedFromWindow();
    }

    /**
     * Turns a missing database value into an empty string, and any other value, such as a number,
     * into its string form.
     */
    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private int dp(float v) {
        // Rounds density times the dp value to whole pixels; at density 2.75, dp(2.5f) gives
        // 6.875, which rounds to 7.
        return Math.round(getResources().getDisplayMetrics().density * v);
    }
}
