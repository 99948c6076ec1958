/*
 * Checks the static RecentStringCache: it holds at most 31 strings, drops the least recently added
 * one, and moves a repeated add to the newest position.
 */
package app.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecentStringCacheTest {

    @Test
    public void keepsThirtyOneAndDropsTheOldestWhileARepeatMovesToTheEnd() {
        // The state is static, so these counts assume no other test in this JVM has added entries.
        for (int i = 0; i < 31; i++) {
            RecentStringCache.add("id" + i);
        }
        // a repeat of the oldest makes it the newest, so id1 goes first
        RecentStringCache.add("id0");
        RecentStringCache.add("id31");
        assertTrue(RecentStringCache.contains("id0"));
        assertFalse(RecentStringCache.contains("id1"));
        assertTrue(RecentStringCache.contains("id2"));
        // remove drops an entry outright, without waiting for eviction.
        RecentStringCache.remove("id31");
        assertFalse(RecentStringCache.contains("id31"));
    }
}
