/*
 * Checks the feed overlay that the game screen opens through its YGJsLib script interface. Six
 * feeds are written straight into the feeds table, and the overlay's first server load is refused,
 * so only that cache fills its rotator. The menu logo, the expand button and the list items are
 * then clicked in turn. Each step reads the overlay's views or the next started activity. A
 * signed-up player is made by storing a token and handing the user flow's result back to the game
 * activity.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.example.ExampleApplication;
import com.telsatia.example.ExampleLauncherActivity;
import com.telsatia.lib.R;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Feed;
import com.telsatia.stubs.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedOverlayTest extends ServerTestBase {

    @Test
    public void overlayRotatesCachedFeedsLoadsMoreAndOpensTheirScreens() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().setAppInitialized(true);   // no bundled feeds: the cache is the test's
        for (int i = 1; i <= 6; i++) {
            ContentValues row = new ContentValues();
            row.put("feed_id", i);
            row.put("type", 0);
            row.put("message", "cached " + i);
            app.getWritableDatabase().insert("feeds", null, row);
        }
        // Refusing only the next feeds/listBefore keeps the six cached rows for the first display,
        // while the load made on expanding still reaches the server.
        sServer.refuseNext("feeds/listBefore", PlatformServer.ERR_NOT_FOUND);   // the overlay's first load

        Robolectric.buildActivity(ExampleLauncherActivity.class).setup();
        YGGameActivity game = Robolectric.buildActivity(YGGameActivity.class).setup().get();
        YGJSLibrary js = (YGJSLibrary) shadowOf(game.mWebView).getJavascriptInterface("YGJsLib");
        // showFeeds is the call the page's script would make; idling the main looper then lets the
        // overlay dialog show, so getLatestDialog returns it.
        js.showFeeds();
        shadowOf(Looper.getMainLooper()).idle();
        FeedOverlay overlay = (FeedOverlay) ShadowDialog.getLatestDialog();
        assertTrue(sServer.await("feeds/listBefore", 1, 10000));
        shadowOf(Looper.getMainLooper()).idle();

        ViewFlipper rotator = (ViewFlipper) overlay.findViewById(R.id.flipper_feeds);
        // Six cached rows give five rotator children, so the rotator takes fewer feeds than the
        // cache holds; its first child is feed 1.
        assertEquals(5, rotator.getChildCount());
        assertEquals("cached 1", ((TextView) rotator.getChildAt(0).findViewById(R.id.tv_feed_message)).getText().toString());
        // no token, not paid: the ads area, with the ad service's failure
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
        assertEquals("NO_FILL", ((TextView) overlay.findViewById(R.id.tv_ads_message)).getText().toString());

        // the menu of an unregistered player opens the user flow; signed up, the rotator shows
        while (shadowOf(app).getNextStartedActivity() != null);
        // Without a token the logo starts YGUserFlowActivity for a result from the game activity;
        // once a token is stored and RESULT_OK comes back, the overlay swaps the ads area for the
        // feed rotator, and the same logo then opens the feedback screen instead.
        overlay.findViewById(R.id.iv_main_menu_logo).performClick();
        IntentForResult flow = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(YGUserFlowActivity.class.getName(), flow.intent.getComponent().getClassName());
        app.getPreferences().setYoinkToken("9|em|t");
        shadowOf(game).receiveResult(flow.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());
        overlay.findViewById(R.id.iv_main_menu_logo).performClick();
        assertEquals(YGFeedbackScreenActivity.class.getName(), next(app).getComponent().getClassName());

        // expanding loads the server's feeds into the cache and the list
        overlay.findViewById(R.id.btn_expand_feeds).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_feed_list).getVisibility());
        ListView list = (ListView) overlay.findViewById(R.id.lv_feeds);
        TestHost.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Player One scored 1200 points", ((Feed) list.getAdapter().getItem(0)).getMessage());
        assertEquals(3, rotator.getChildCount());
        // The server's three feeds replace the six cached rows rather than joining them: the list,
        // the rotator and the feeds table all count 3.
        assertEquals(3, DatabaseUtils.queryNumEntries(app.getReadableDatabase(), "feeds"));

        // a leaderboard feed of this app opens its board; another app's feed opens its profile
        list.performItemClick(null, 0, 0);
        Intent board = next(app);
        assertEquals(LeaderboardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(1, board.getIntExtra(LeaderboardActivity.LEADERBOARD_TYPE, 0));
        list.performItemClick(null, 1, 1);
        Intent profile = next(app);
        assertEquals(AppProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra(AppProfileActivity.APP_ID, 0));
    }

    /**
     * Reads the application's queue of started activities, where the overlay's starts that are not
     * for a result are found.
     */
    private static Intent next(ExampleApplication app) {
        return shadowOf(app).getNextStartedActivity();
    }
}
