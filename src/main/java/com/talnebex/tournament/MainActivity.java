/*
 * The launcher. Without a signed-in user it hands over to LoginActivity. Otherwise it waits for
 * the app-launch gate (update notice) and the ban check, then shows three tabs on a bottom
 * navigation: home (banners and categories), the all-time leaderboard and the profile. The int
 * extra open_tab (a menu item id) picks the tab, and a notification redirect in the intent is
 * opened once.
 */
package com.talnebex.tournament;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.adapter.BannerAdapter;
import com.talnebex.tournament.adapter.GameModeAdapter;
import com.talnebex.tournament.adapter.LeaderboardAdapter;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.fragment.ProfileFragment;
import com.talnebex.tournament.model.Banner;
import com.talnebex.tournament.model.GameMode;
import com.talnebex.tournament.util.AppStatus;
import com.talnebex.tournament.util.AssetSync;
import com.talnebex.tournament.util.BanGuard;
import com.talnebex.tournament.util.NotificationRedirect;
import com.talnebex.tournament.util.StatusUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * onCreate either forwards to LoginActivity or chains the gates before showTabs. showTabs builds
 * all three pages at once, stacked in one FrameLayout, and switching tabs only changes their
 * visibility. Each page's list is fed by a database listener that is kept for removal in
 * onDestroy.
 */
public class MainActivity extends BaseActivity {

    /**
     * nav stays null until showTabs runs; onNewIntent uses that as the sign that the tabs exist.
     */
    private BottomNavigationView nav;
    private View home;
    private View leaderboard;
    private View profile;
    private final List<Banner> banners = new ArrayList<>();
    private final List<GameMode> modes = new ArrayList<>();
    /**
     * Each row is a String array in the adapter's column order: rank, name, two empty slots,
     * points, photo URL and uid.
     */
    private final List<String[]> ranks = new ArrayList<>();
    /**
     * These stay null when showTabs never ran, such as for a signed-out launch or a banned user.
     */
    private ValueEventListener bannerListener, modeListener, rankListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish and return so no gate, check or listener starts for a signed-out launch; the
        // redirect extras travel to the login screen.
        if (FirebaseRepository.currentUser() == null) {
            Intent login = new Intent(this, LoginActivity.class);
            NotificationRedirect.copyExtras(getIntent(), login);
            startActivity(login);
            finish();
            return;
        }
        // The order is fixed: the launch gate, then the maintenance gate, then the ban check, and
        // only an unbanned result builds the tabs. A banned user never gets the tabs.
        AppStatus.launchGate(this, () -> {
            // The launch gate held this screen's resume; the maintenance check applies now.
            AppStatus.gate(this);
            BanGuard.check(this, banned -> {
                if (!banned) showTabs();
            });
        });
    }

    private void showTabs() {
        FrameLayout content = new FrameLayout(this);
        home = buildHome();
        leaderboard = buildLeaderboard();
        FrameLayout profileHost = new FrameLayout(this);
        // The container needs this id for the fragment replace below, which runs after
        // setContentView so the id is already in the view hierarchy.
        profileHost.setId(R.id.fragment_container);
        profile = profileHost;
        content.addView(home);
        content.addView(leaderboard);
        content.addView(profile);

        nav = new BottomNavigationView(this);
        nav.setId(R.id.bottom_nav);
        nav.inflateMenu(R.menu.main_bottom_nav);
        nav.setOnNavigationItemSelectedListener(item -> {
            show(item.getItemId());
            return true;
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        // commitNow attaches ProfileFragment synchronously, before openIntent picks a tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ProfileFragment()).commitNow();

        // This runs only after nav and the three pages exist, because openIntent uses both.
        openIntent(getIntent());
        AssetSync.syncAll(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a showTabs that has not run yet will
        // read it.
        setIntent(intent);
        // Before the tabs exist, nothing is opened here; showTabs opens the stored intent later.
        if (nav != null) openIntent(intent);
    }

    /** Picks the tab from open_tab (home by default) and opens a redirect once. */
    private void openIntent(Intent intent) {
        // show is called with the item nav reports as selected, so the visible page follows nav
        // even when open_tab names no menu item.
        nav.setSelectedItemId(intent.getIntExtra("open_tab", R.id.nav_home));
        show(nav.getSelectedItemId());
        if (NotificationRedirect.hasRedirect(intent)) {
            NotificationRedirect.open(this, NotificationRedirect.fromIntent(intent));
            // The redirect is consumed after opening, so a later pass over the same intent does
            // not open it again.
            NotificationRedirect.consume(intent);
        }
    }

    private void show(int itemId) {
        // Each page is compared separately, so an id that matches no page hides all three.
        home.setVisibility(itemId == R.id.nav_home ? View.VISIBLE : View.GONE);
        leaderboard.setVisibility(itemId == R.id.nav_leaderboard ? View.VISIBLE : View.GONE);
        profile.setVisibility(itemId == R.id.nav_profile ? View.VISIBLE : View.GONE);
    }

    /** Active banners by display order, then the categories; a category opens its matches. */
    private View buildHome() {
        LinearLayout page = column("Home");
        // The banner strip scrolls sideways at its own height; the category list below takes the
        // remaining space through its weight.
        BannerAdapter bannerAdapter = new BannerAdapter(banners, false, null);
        page.addView(list(bannerAdapter, LinearLayoutManager.HORIZONTAL), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        page.addView(StatusUi.text(this, "Categories", 17, StatusUi.INK, true));
        GameModeAdapter modeAdapter = new GameModeAdapter(modes, false, null, mode ->
                startActivity(new Intent(this, CategoryMatchesActivity.class)
                        .putExtra("categoryId", mode.getId())
                        .putExtra("categoryTitle", mode.getTitle())));
        page.addView(list(modeAdapter, LinearLayoutManager.VERTICAL), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        bannerListener = listen(FirebaseRepository.banners(), snapshot -> {
            banners.clear();
            for (DataSnapshot child : snapshot.getChildren()) {
                // Banners that fromMap rejects, or that are inactive, are dropped; equal
                // displayOrder keeps the snapshot order, since the sort is stable.
                Banner banner = Banner.fromMap(child.getKey(), asMap(child));
                if (banner != null && banner.isActive()) banners.add(banner);
            }
            banners.sort((a, b) -> Integer.compare(a.getDisplayOrder(), b.getDisplayOrder()));
            bannerAdapter.notifyDataSetChanged();
        });
        modeListener = listen(FirebaseRepository.gameModes(), snapshot -> {
            modes.clear();
            for (DataSnapshot child : snapshot.getChildren()) {
                // Every mode fromMap returns is kept; no active field is checked here.
                GameMode mode = GameMode.fromMap(child.getKey(), asMap(child));
                if (mode != null) modes.add(mode);
            }
            modes.sort((a, b) -> Integer.compare(a.getDisplayOrder(), b.getDisplayOrder()));
            modeAdapter.notifyDataSetChanged();
        });
        return page;
    }

    /**
     * leaderboard/allTime by score, highest first, as the adapter's rows: rank, name, -, -,
     * points, photo, uid. A tap opens the player's profile.
     */
    private View buildLeaderboard() {
        LinearLayout page = column("Leaderboard");
        LeaderboardAdapter adapter = new LeaderboardAdapter(ranks, (uid, name) ->
                startActivity(new Intent(this, PlayerProfileActivity.class)
                        .putExtra("uid", uid).putExtra("name", name)
                        .putExtra("bio", "").putExtra("photo", "")));
        page.addView(list(adapter, LinearLayoutManager.VERTICAL), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        rankListener = listen(FirebaseRepository.leaderboard().child("allTime"), snapshot -> {
            List<DataSnapshot> players = new ArrayList<>();
            for (DataSnapshot child : snapshot.getChildren()) players.add(child);
            // The list is sorted by score, highest first, with a non-numeric or missing score
            // counted as 0. For example, scores 90, 40 and missing rank 1, 2 and 3.
            players.sort((a, b) -> Long.compare(score(b), score(a)));
            ranks.clear();
            for (DataSnapshot p : players) {
                Object name = p.child("name").getValue();
                Object photo = p.child("photoUrl").getValue();
                // The rank is the row's 1-based position, taken from ranks.size() before the add,
                // so tied scores still get distinct ranks.
                ranks.add(new String[]{String.valueOf(ranks.size() + 1), name == null ? "" : String.valueOf(name),
                        "", "", score(p) + " pts", photo == null ? "" : String.valueOf(photo), p.getKey()});
            }
            adapter.notifyDataSetChanged();
        });
        return page;
    }

    /**
     * longValue truncates fractions, so a stored 12.7 scores 12.
     */
    private static long score(DataSnapshot player) {
        Object score = player.child("score").getValue();
        return score instanceof Number ? ((Number) score).longValue() : 0L;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(DataSnapshot child) {
        Object value = child.getValue();
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private LinearLayout column(String title) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(StatusUi.CANVAS);
        int pad = StatusUi.dp(this, 12);
        page.setPadding(pad, pad, pad, 0);
        page.addView(StatusUi.text(this, title, 22, StatusUi.INK, true));
        return page;
    }

    private RecyclerView list(RecyclerView.Adapter<?> adapter, int orientation) {
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this, orientation, false));
        list.setAdapter(adapter);
        return list;
    }

    /**
     * A single-method callback, so each listen call can take a lambda for onDataChange.
     */
    private interface OnData { void accept(DataSnapshot snapshot); }

    /**
     * The listener is attached at once and returned, so the caller can keep it for removal; read
     * errors are ignored.
     */
    private ValueEventListener listen(com.google.firebase.database.DatabaseReference ref, OnData onData) {
        ValueEventListener listener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) { onData.accept(snapshot); }
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        ref.addValueEventListener(listener);
        return listener;
    }

    @Override
    protected void onDestroy() {
        // Each listener is removed from the same path it was added to; the null checks cover
        // launches where showTabs never ran.
        if (bannerListener != null) FirebaseRepository.banners().removeEventListener(bannerListener);
        if (modeListener != null) FirebaseRepository.gameModes().removeEventListener(modeListener);
        if (rankListener != null) FirebaseRepository.leaderboard().child("allTime").removeEventListener(rankListener);
        super.onDestroy();
    }
}
