/*
 * Tests a game-mode row in admin mode. The row shows the title, user count and display order as
 * "#n", keeps the edit control visible and passes its mode to the delete callback.
 */
package com.talnebex.tournament.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talnebex.tournament.R;
import com.talnebex.tournament.TestSupport;
import com.talnebex.tournament.model.GameMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameModeAdapterTest {

    @Test
    public void adminRowShowsOrderAndControlsAndReportsDelete() {
        TestSupport.reset();
        // Both totalUsers and displayOrder are shown, with the order as "#3".
        GameMode mode = GameMode.fromMap("m1", Map.of("title", "Free Fire Max", "totalUsers", 1250L,
                "displayOrder", 3L));
        List<String> deleted = new ArrayList<>();
        // true selects admin mode, which shows the edit and delete controls.
        View row = TestSupport.row(new GameModeAdapter(List.of(mode), true, m -> deleted.add(m.getId())), 0);

        String text = TestSupport.texts(row);
        for (String s : new String[]{"Free Fire Max", "1250", "#3"}) assertTrue(s + " in:\n" + text, text.contains(s));
        assertEquals(View.VISIBLE, row.findViewById(R.id.game_mode_edit).getVisibility());
        row.findViewById(R.id.game_mode_delete).performClick();
        // Delete passes the row's mode to the callback.
        assertEquals(List.of("m1"), deleted);
    }
}
