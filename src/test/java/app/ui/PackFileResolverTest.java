/*
 * Checks toPackPath, which returns what follows the DORVABEX segment with either separator, an
 * empty string when nothing follows, and null when there is no such segment.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PackFileResolverTest {

    @Test
    void mapsFullPathsToPackPaths() {
        assertEquals("pack3/dictionary040.cli", PackFileResolver.toPackPath("/home/u/DORVABEX/pack3/dictionary040.cli"));
        assertEquals("pack1/a.png", PackFileResolver.toPackPath("C:\\games\\DORVABEX\\pack1\\a.png"));
        // With two DORVABEX segments, the last one wins.
        assertEquals("c.png", PackFileResolver.toPackPath("/a/DORVABEX/b/DORVABEX/c.png"));
        assertEquals("", PackFileResolver.toPackPath("/home/u/DORVABEX/"));
        assertEquals("pack5/x.ogg", PackFileResolver.toPackPath("DORVABEX/pack5/x.ogg"));
        assertNull(PackFileResolver.toPackPath("/home/u/other/a.png"));
    }
}
