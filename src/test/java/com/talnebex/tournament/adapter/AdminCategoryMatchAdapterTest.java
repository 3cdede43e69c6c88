/*
 * Tests the admin list row for one tournament. The row formats title, match type, date, time, fee,
 * prize, slots and status, and sends its tournament to the edit, delete and view callbacks. A
 * cancelled tournament shows a red "Cancelled" status.
 */
package com.talnebex.tournament.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.talnebex.tournament.R;
import com.talnebex.tournament.TestSupport;
import com.talnebex.tournament.model.Tournament;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdminCategoryMatchAdapterTest {

    @Test
    public void rowShowsTournamentAndEachButtonReportsIt() {
        TestSupport.reset();
        // The map has no time, so the row should show TBA. Its 48-slot capacity is not in the map
        // either.
        Tournament t = Tournament.fromMap("T1", Map.of("title", "Evening Cup", "matchType", "Squad",
                "date", "12 Sep 2030", "entryFeeCoins", 20L, "prizePoolCoins", 500L,
                "joinedSlots", 12L, "status", "COMPLETED"));
        List<String> log = new ArrayList<>();
        View row = TestSupport.row(new AdminCategoryMatchAdapter(List.of(t),
                x -> log.add("edit " + x.getId()), x -> log.add("delete " + x.getId()),
                x -> log.add("view " + x.getId())), 0);

        String text = TestSupport.texts(row);
        // Each expected piece is checked separately, with the whole row text in the failure
        // message.
        for (String s : new String[]{"Evening Cup", "BR • Squad", "▣  12 Sep 2030", "◷  TBA", "₹20", "₹500",
                "♟  12/48", "◷ Completed"}) {
            assertTrue(s + " in:\n" + text, text.contains(s));
        }
        // Each button calls only its own callback with the row's tournament. The log order
        // therefore matches the click order.
        row.findViewById(R.id.admin_category_match_edit).performClick();
        row.findViewById(R.id.admin_category_match_delete).performClick();
        row.findViewById(R.id.admin_category_match_view).performClick();
        assertEquals(List.of("edit T1", "delete T1", "view T1"), log);
    }

    @Test
    public void cancelledRowSaysCancelledInRed() {
        TestSupport.reset();
        // A tournament with only a title and a status is enough to build a row.
        View row = TestSupport.row(new AdminCategoryMatchAdapter(List.of(Tournament.fromMap("T2",
                Map.of("title", "Cup", "status", "CANCELLED"))), x -> {}, x -> {}, x -> {}), 0);
        TextView status = row.findViewById(R.id.admin_category_match_status);
        assertEquals("✕ Cancelled", status.getText().toString());
        // The expected color is resolved through the row's context, so the comparison uses the
        // same resource value as the adapter.
        assertEquals(row.getContext().getColor(R.color.blood_red), status.getCurrentTextColor());
    }
}
