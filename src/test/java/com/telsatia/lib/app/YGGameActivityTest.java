/*
 * Tests YGGameActivity, the screen that hosts the game page in a WebView. Each test calls launch()
 * and opens the screen through GameScreenHost, then drives the page's bridge object from jsLib
 * directly instead of running script. Effects are read from the WebView's last loaded URL
 * (javascript: calls into the page), the latest dialog, the started intents, the database and the
 * stub server. Robolectric runs the main looper only when asked, so tests idle it, or advance its
 * clock, after each call whose effect is queued.
 */
package com.telsatia.lib.app;

import static com.telsatia.lib.app.GameScreenHost.jsLib;
import static com.telsatia.lib.app.GameScreenHost.launch;
import static com.telsatia.lib.app.GameScreenHost.open;
import static com.telsatia.lib.app.GameScreenHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.content.ContentValues;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Score;
import com.telsatia.stubs.PlatformServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YGGameActivityTest extends ServerTestBase {

    @Test
    public void loadsStartPageFromAppDataServedFromAssets() throws Exception {
        launch();
        YGGameActivity game = open(YGGameActivity.class);

        // The start page is served over HTTP from the assets on a loopback port; a missing page
        // gets a 404.
        String url = shadowOf(webView(game)).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/game/index\\.html"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Example game"));
        }
        HttpURLConnection missing = (HttpURLConnection) new URL(url.replace("index", "none")).openConnection();
        assertEquals(404, missing.getResponseCode());

        // rows saved for an installed package come first; a path without scheme is app data
        YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
        // An app_data row tagged game.root.save holding a path without a scheme takes priority.
        // The next screen then loads that path's index.html from under the app's data directory.
        // The column name is kept exactly as written.
        ContentValues row = new ContentValues();
        row.put("tag", "game.root.save");
        row.put("value", "installed/game");
        row.put("modifieded_time", System.currentTimeMillis());
        app.getWritableDatabase().insert("app_data", null, row);
        YGGameActivity installed = open(YGGameActivity.class);
        assertEquals("file:///data/data/" + app.getPackageName() + "/installed/game/index.html",
                shadowOf(webView(installed)).getLastLoadedUrl());
    }

    @Test
    public void contentsNotLoadedInTimeShowExitingMessageThenFinish() throws Exception {
        launch();
        YGGameActivity stuck = open(YGGameActivity.class);
        // Two screens are open at once, but only the second reports its contents loaded.
        YGGameActivity loaded = open(YGGameActivity.class);
        jsLib(loaded).contentsLoaded();

        // After 30 seconds the screen that never loaded shows the exiting message but has not
        // finished yet. About 1.5 seconds later it finishes, while the loaded screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ProgressDialog exiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(exiting.isShowing());
        assertEquals(app().getString(R.string.msg_in_progress_exiting_app_with_trouble),
                shadowOf(exiting).getMessage());
        assertFalse(stuck.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(stuck.isFinishing());
        assertFalse(loaded.isFinishing());
    }

    @Test
    public void screenLeftBeforeContentsLoadShowsNoExitingMessage() throws Exception {
        launch();
        ActivityController<YGGameActivity> left = Robolectric.buildActivity(YGGameActivity.class,
                new Intent(app(), YGGameActivity.class)).setup();
        // The screen is destroyed before its contents load. 32 seconds covers both delays above,
        // and still no exiting ProgressDialog appears.
        left.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void gameOverKeepsHigherScoresSubmitsAndMergesRanks() throws Exception {
        launch();
        YGApplication app = app();
        app.getPreferences().setYoinkToken("7|em|abc");
        // With the prompt status at 3, the game over below is the fourth result, so the review
        // prompt is shown.
        app.getPreferences().setReviewPromptStatus(3);   // the next result is the fourth: prompt
        Score classic = new Score();
        classic.setScoreType(1);
        classic.setScore(500L);
        // The player already holds 500 on leaderboard 1 (classic).
        app.getPlayer().setScore(classic);
        YGGameActivity game = open(YGGameActivity.class);

        jsLib(game).gameOvered("");                       // no data: nothing submitted
        jsLib(game).gameOvered("{\"classic\":100,\"timed\":40}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sServer.await("leaderboards/add", 1, 10000));
        TestHost.waitFor(() -> app.getPlayer().getScore(1).getGlobalRank() == 1);

        // Exactly one add was recorded, so the empty game over before it submitted nothing.
        assertEquals(1, sServer.paramsOf("leaderboards/add").size());
        // A game over does not finish the screen.
        assertFalse(game.isFinishing());
        String sent = sServer.lastParams("leaderboards/add").get("score");
        // Both scores are submitted, lbid 1 with 100 and lbid 2 with 40, even though 100 is below
        // the stored 500.
        assertTrue(sent, sent.contains("\"lbid\":1,\"score\":100") && sent.contains("\"lbid\":2,\"score\":40"));
        // Locally the higher score is kept: classic stays at 500, timed becomes 40, and timed
        // takes rank 1 from the server's answer.
        assertEquals(500L, app.getPlayer().getScore(1).getScore());
        assertEquals(40L, app.getPlayer().getScore(2).getScore());
        assertEquals(1L, app.getPlayer().getScore(2).getGlobalRank());
        // The server is asked for friends ranks twice after this game over.
        assertTrue(sServer.await("leaderboards/friends", 2, 10000));
        // The latest dialog has a "later" button, which shows it is the review prompt.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_later) != null);
    }

    @Test
    public void contentsOpenPlatformScreensAndBackConfirmsExit() throws Exception {
        launch();
        YGGameActivity game = open(YGGameActivity.class);
        YGJSLibrary lib = jsLib(game);
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        lib.showFeeds();
        main.idle();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay instanceof FeedOverlay && overlay.isShowing());
        lib.hideFeeds();
        main.idle();
        assertFalse(overlay.isShowing());

        lib.showLeaderboard("Timed");
        lib.showNewUserFlow("nuf_fb");
        lib.showNewUserFlow();                           // not registered: the prompt flow
        main.idle();
        // A token containing |em| makes the player registered for the next showNewUserFlow.
        app().getPreferences().setYoinkToken("3|em|abc");
        lib.showNewUserFlow();                           // registered by email: the Facebook flow
        lib.showFeedback();
        main.idle();
        // the latest started comes first
        assertEquals(YGFeedbackScreenActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // After feedback come the flows in reverse order of starting: the registered flow, the
        // unregistered prompt, then the flow named explicitly, and last the leaderboard.
        for (String flow : new String[] {"nuf_fb", "nuf_prompt", "nuf_fb"}) {
            Intent nuf = shadowOf(game).getNextStartedActivity();
            assertEquals(YGUserFlowActivity.class.getName(), nuf.getComponent().getClassName());
            assertEquals(flow, nuf.getStringExtra("UserflowName"));
        }
        Intent leaderboard = shadowOf(game).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), leaderboard.getComponent().getClassName());
        assertEquals(ExampleApplication.LB_TYPE_TIMED, leaderboard.getIntExtra("LeaderboardType", 0));

        // Back does not finish the screen by itself; it asks for confirmation, and only the
        // positive button finishes the screen once the looper runs.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getText(R.string.game_exit_confirm_title), shadowOf(confirm).getTitle());
        assertFalse(game.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void pageListenersGetPlatformEventsAndTouches() throws Exception {
        launch();
        YGGameActivity game = open(YGGameActivity.class);
        YGJSLibrary lib = jsLib(game);
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        lib.setYGPlatformEventListener("onPlatformEvent");
        lib.showFeeds();                                  // the overlay opens: event 1
        main.idle();
        // The event reaches the page as a javascript: URL calling the listener with the event
        // number quoted as a string.
        assertEquals("javascript:onPlatformEvent('1')", shadowOf(webView(game)).getLastLoadedUrl());
        lib.setYGPlatformEventListener("");
        lib.hideFeeds();                                  // cleared: event 2 reaches no one
        main.idle();
        // With the listener cleared, event 2 loads no URL, so the last one is still event 1's.
        assertEquals("javascript:onPlatformEvent('1')", shadowOf(webView(game)).getLastLoadedUrl());

        // a touch at the display's centre is the centre of the contents' 800x480
        lib.setInputEventListener("onTouch");
        main.idle();
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        float x = metrics.widthPixels / 2f, y = metrics.heightPixels / 2f;
        webView(game).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Trace: ACTION_DOWN is 0, and the display centre maps to (400, 240) in the 800x480
        // content space, so the page receives "0,400.0,240.0".
        assertEquals("javascript:onTouch('0,400.0,240.0')", shadowOf(webView(game)).getLastLoadedUrl());
        lib.setInputEventListener("");
        main.idle();
        webView(game).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Once the touch listener is cleared, the touch at (1,1) loads nothing, so the last URL
        // stays the centre touch.
        assertEquals("javascript:onTouch('0,400.0,240.0')", shadowOf(webView(game)).getLastLoadedUrl());
    }

    @Test
    public void highScoreMadeWhileSubmissionIsRefusedIsSaved() throws Exception {
        launch();
        YGApplication app = app();
        Score classic = new Score();
        classic.setScoreType(1);
        classic.setScore(300L);
        app.getPlayer().setScore(classic);
        // The best classic score of 300 is saved to preferences before the server is told to
        // refuse the next submission as not signed in.
        app.getPreferences().savePlayer(app.getPlayer());
        sServer.refuseNext("leaderboards/add", PlatformServer.ERR_NOT_SIGNED_IN);
        YGGameActivity game = open(YGGameActivity.class);

        jsLib(game).gameOvered("{\"classic\":500}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sServer.await("leaderboards/add", 1, 10000));

        // Even though the server refused the submission, the higher 500 replaces the saved 300 in
        // preferences.
        assertEquals(500L, app.getPreferences().loadPlayer().getScore(1).getScore());
    }

    /**
     * Casts the Robolectric application to the app's own class.
     */
    private static YGApplication app() {
        return (YGApplication) RuntimeEnvironment.getApplication();
    }
}
