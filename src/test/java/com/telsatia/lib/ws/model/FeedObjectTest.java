/*
 * Parses a feed from a JSON string that has only feedid and message. With no data, it has a null
 * photo URL and no action, and its message comes back unchanged, with ":user:" left as it is.
 */
package com.telsatia.lib.ws.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedObjectTest {

    @Test
    public void aFeedWithoutDataHasNoPhotoNoActionAndItsMessageAsItIs() throws Exception {
        FeedObject feed = new FeedObject("{\"feedid\":1,\"message\":\":user: joined\"}");
        assertNull(feed.getPhotoUrl());
        assertEquals(FeedObject.ACTION_NONE, feed.getFeedAction());
        assertEquals(":user: joined", feed.getMessage());
    }
}
