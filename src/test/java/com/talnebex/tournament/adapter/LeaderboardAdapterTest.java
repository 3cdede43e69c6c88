/*
 * Checks, under Robolectric, that LeaderboardAdapter binds a row array into its views, passes the
 * row's id and name to the tap callback, and shows the item divider on every row but the last.
 */
package com.talnebex.tournament.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.talnebex.tournament.R;
import com.talnebex.tournament.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardAdapterTest {

    @Test
    public void rowShowsPlayerReportsTapAndOnlyLastRowHidesDivider() {
        TestSupport.reset();
        List<String> tapped = new ArrayList<>();
        // The first row carries a user id at index 6 while the second has only five entries, so
        // binding must cope with a row lacking that slot; with two rows, index 1 is the last.
        LeaderboardAdapter adapter = new LeaderboardAdapter(List.of(
                new String[]{"1", "aarav", "", "", "₹500", "", "u1"},
                new String[]{"2", "bela", "", "", "₹200"}), (id, name) -> tapped.add(id + " " + name));
        View first = TestSupport.row(adapter, 0);

        // The expected texts show derived values: rank "1" yields the label "1st place", and the
        // name yields the upper-case initial "A".
        assertEquals("1\nA\naarav\n1st place\n₹500\n", TestSupport.texts(first));
        first.performClick();
        assertEquals(List.of("u1 aarav"), tapped);
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_divider).getVisibility());
        assertEquals(View.GONE, TestSupport.row(adapter, 1).findViewById(R.id.item_divider).getVisibility());
    }
}
