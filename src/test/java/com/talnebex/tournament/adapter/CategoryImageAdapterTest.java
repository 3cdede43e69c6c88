/*
 * Tests a game-mode tile that has no image. The tile shows an opaque black placeholder and passes
 * its mode to the tap callback and the long-press callback in turn.
 */
package com.talnebex.tournament.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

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
public class CategoryImageAdapterTest {

    @Test
    public void tileShowsPlaceholderAndReportsTapAndLongPress() {
        TestSupport.reset();
        GameMode mode = GameMode.fromMap("m1", Map.of("title", "Clash Squad"));
        List<String> log = new ArrayList<>();
        View tile = TestSupport.row(new CategoryImageAdapter(List.of(mode),
                m -> log.add("tap " + m.getId()), m -> log.add("hold " + m.getId())), 0);

        ImageView image = tile.findViewById(R.id.category_image);
        // With no image URL set, the tile shows an opaque black ColorDrawable placeholder.
        assertEquals(0xFF000000, ((ColorDrawable) image.getDrawable()).getColor());
        tile.performClick();
        // performLongClick returns true only when the long-click is handled, so the hold callback
        // consumed it.
        assertTrue(tile.performLongClick());
        assertEquals(List.of("tap m1", "hold m1"), log);
    }
}
