/*
 * Drives the app-profile screen from start to finish. The launcher is set up first, and then
 * AppProfileActivity is built for app id 2. The test follows the screen through its cross-sell
 * request, the loads of its page and images, the loading message and the market button. The
 * PlatformServer from ServerTestBase records the request and serves the page and images.
 * TestHost.waitFor idles the main looper so the background loads can post their results.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telsatia.example.ExampleApplication;
import com.telsatia.example.ExampleLauncherActivity;
import com.telsatia.lib.R;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppProfileActivityTest extends ServerTestBase {

    @Test
    public void profileLoadsImagesAndPageThenOpensTheMarket() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().setAppInitialized(true);
        // The launcher is set up before the profile, and the loop after it drains every activity
        // it started, so the only started activity read at the end is the one the market button
        // opens.
        Robolectric.buildActivity(ExampleLauncherActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null);

        // as the feed overlay opens another app's profile
        Intent intent = new Intent(app, AppProfileActivity.class).putExtra(AppProfileActivity.APP_ID, 2);
        AppProfileActivity profile = Robolectric.buildActivity(AppProfileActivity.class, intent).setup().get();
        View loading = profile.findViewById(R.id.grp_loading_message);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Waits up to 10000 ms for one app/getCrossSell request; its appid parameter arrives as
        // the string "2", the id put in the intent.
        assertTrue(sServer.await("app/getCrossSell", 1, 10000));
        assertEquals("2", sServer.lastParams("app/getCrossSell").get("appid"));

        WebView desc = (WebView) profile.findViewById(R.id.wv_desc);
        String page = sServer.getBaseUrl() + "/crosssell/desc.html";
        TestHost.waitFor(() -> page.equals(shadowOf(desc).getLastLoadedUrl()));
        int[] images = { R.id.iv_bg, R.id.iv_title, R.id.iv_footer_bg_app, R.id.iv_desc_bg_app };
        TestHost.waitFor(() -> {
            for (int id : images) {
                if (((ImageView) profile.findViewById(id)).getDrawable() == null) return false;
            }
            return true;
        });
        assertEquals(View.VISIBLE, loading.getVisibility());   // the page is still loading

        // the web view reports the page finished: all are in
        shadowOf(desc).getWebViewClient().onPageFinished(desc, page);
        // The loading message goes only after the page reports finished, although all four images
        // were already in.
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_title).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_market).getVisibility());

        profile.findViewById(R.id.btn_market).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.telsatia.other", market.getDataString());
    }
}
