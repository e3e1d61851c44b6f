/*
 * Checks that AsyncImageView downloads an image from the test server in the background, stores it
 * in the application's image cache keyed by its URL, and on a later fetch of the same URL draws it
 * from the cache without a new request. The post-fetch callbacks record their success flags in
 * call order.
 */
package com.telsatia.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest extends ServerTestBase {

    @Test
    public void fetchedImageIsCachedAndDrawnFromTheCacheNextTime() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        String url = sServer.getBaseUrl() + "/img/pixel.png";
        List<Boolean> loads = new ArrayList<>();

        AsyncImageView first = new AsyncImageView(app);
        first.registerPostFetchCallback((view, ok) -> loads.add(ok));
        first.fetch(url, app);
        // Right after fetch, the first view has no drawable yet, because the download has not
        // finished.
        assertNull(first.getDrawable());
        TestHost.waitFor(() -> !loads.isEmpty());
        assertEquals(Boolean.TRUE, loads.get(0));
        assertNotNull(first.getDrawable());
        assertTrue(app.getImageCache().hasKey(url));
        // Exactly one request for the image path reached the server.
        assertEquals(1, sServer.paramsOf("/img/pixel.png").size());

        // the same URL again: drawn at once from the cache, no request
        AsyncImageView second = new AsyncImageView(app);
        second.registerPostFetchCallback((view, ok) -> loads.add(ok));
        second.fetch(url, app);
        // With a cache hit, fetch sets the drawable and calls the callback before it returns, so
        // no wait is needed.
        assertNotNull(second.getDrawable());
        assertEquals(2, loads.size());
        assertEquals(Boolean.TRUE, loads.get(1));
        // The request count is still 1, so the second view was served from the cache.
        assertEquals(1, sServer.paramsOf("/img/pixel.png").size());
    }
}
