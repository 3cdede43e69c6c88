package com.talnebex.tournament.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void normalizeLinkKeepsSafeLinksAndRejectsTheRest() {
        assertEquals("https://example.com/cup", Banner.normalizeLink("  example.com/cup "));
        assertEquals("tg://resolve?domain=arena", Banner.normalizeLink("tg://resolve?domain=arena"));
        assertEquals("", Banner.normalizeLink("   "));
        assertNull(Banner.normalizeLink("javascript:alert(1)"));
        // These rejected cases cover an https scheme without "//", a space inside the host and a
        // single-word host.
        assertNull(Banner.normalizeLink("https:foo"));
        assertNull(Banner.normalizeLink("a b.com"));
        assertNull(Banner.normalizeLink("localhost"));
    }
}
