/*
 * Tests ImageCache's size-limited eviction. With a 100-byte limit, a new item that pushes the
 * total over the limit evicts the least recently used items, but never a pinned one. nextMillis
 * busy-waits until the millisecond clock ticks, so every add and read gets its own time stamp and
 * no tie can blur which item was used least recently.
 */
package com.telsatia.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void pastItsSizeEvictsLeastRecentlyUsedUnpinnedItems() {
        // open() returns the cache itself; "lru_test" names its storage and 100 is the byte limit.
        ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication(), "lru_test", 100).open();
        add(cache, "pinned", 30, true);    // the oldest, but pinned
        add(cache, "a", 20, false);
        add(cache, "b", 40, false);
        nextMillis();
        cache.getItemForKey("a");          // a is used again: b is now the least recently used
        add(cache, "c", 20, false);        // 110 bytes > 100: b goes, 70 are left

        assertFalse(cache.hasKey("b"));
        assertTrue(cache.hasKey("pinned"));
        assertTrue(cache.hasKey("a"));
        assertTrue(cache.hasKey("c"));
        assertEquals(3, cache.getNumItems());
        cache.close();
    }

    private static void add(ImageCache cache, String key, int size, boolean pinned) {
        nextMillis();
        cache.addItem(new byte[size], key, pinned);
    }

    /** Each use gets its own time stamp. */
    private static void nextMillis() {
        long now = System.currentTimeMillis();
        // Spins until the clock value changes, which gives the next step a distinct time stamp.
        while (System.currentTimeMillis() == now) {
            Thread.onSpinWait();
        }
    }
}
