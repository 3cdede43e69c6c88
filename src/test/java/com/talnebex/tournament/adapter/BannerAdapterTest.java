package com.talnebex.tournament.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.talnebex.tournament.TestSupport;
import com.talnebex.tournament.model.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BannerAdapterTest {

    @Test
    public void browseRowHidesDeleteAndTapOpensNormalisedLink() {
        TestSupport.reset();
        // The link has no scheme and the image URL is empty.
        Banner banner = Banner.fromMap("b1", Map.of("imageUrl", "", "linkUrl", "example.com/cup"));
        // false selects browse mode, and the delete callback does nothing here.
        View row = TestSupport.row(new BannerAdapter(List.of(banner), false, b -> {}), 0);

        // In browse mode there is no MaterialButton in the row at all.
        assertNull(TestSupport.find(row, MaterialButton.class));
        row.performClick();
        // The view Intent is started from the application context, so it is read from the
        // application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/cup", opened.getDataString());
    }
}
