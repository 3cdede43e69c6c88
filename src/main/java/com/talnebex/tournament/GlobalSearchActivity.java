/*
 * Player search (mode "user"): the search field searching the public profiles in place.
 */
package com.talnebex.tournament;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.PlayerSearchView;

/**
 * self is null when nobody is signed in, and that null is passed on to PlayerSearchView unchanged.
 */
public class GlobalSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = Page.open(this, "Search players", true);
        // currentUser is read twice, once for the null check and once for the uid.
        String self = FirebaseRepository.currentUser() == null ? null : FirebaseRepository.currentUser().getUid();
        column.addView(new PlayerSearchView(this, self));
    }
}
