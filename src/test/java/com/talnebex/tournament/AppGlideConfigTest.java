/*
 * Checks that Glide.with on the test application hands back a GlideRequests, the type Glide
 * returns when the app's own Glide module is in use.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGlideConfigTest {

    @Test
    public void glideStartsThroughTheAppsModule() {
        assertTrue(Glide.with(RuntimeEnvironment.getApplication()) instanceof GlideRequests);
    }
}
