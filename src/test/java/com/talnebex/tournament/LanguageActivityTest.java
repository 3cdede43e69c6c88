/*
 * Checks that picking Hindi on the language screen finishes the screen, sets the language code to
 * hi, and leads AppTranslator to cache a Hindi entry for Join now. tearDown sets English back so
 * that later tests start in English.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talnebex.tournament.util.AppTranslator;
import com.talnebex.tournament.util.LanguageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    @After
    public void tearDown() {
        LanguageManager.setLanguage(RuntimeEnvironment.getApplication(), "en");
    }

    @Test
    public void choosingALanguageReachesTheTranslator() {
        TestSupport.reset();
        Activity page = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // Before any choice is made, English carries the check mark.
        assertTrue(TestSupport.texts(page.findViewById(android.R.id.content)).contains("✓ English"));

        TestSupport.click(page.findViewById(android.R.id.content), "हिन्दी");
        TestSupport.waitFor(page::isFinishing);
        assertEquals("hi", LanguageManager.code());
        // The test waits until the cached translation of Join now reads exactly "[hi] Join now".
        TestSupport.waitFor(() -> "[hi] Join now".equals(String.valueOf(AppTranslator.cached("Join now"))));
    }
}
