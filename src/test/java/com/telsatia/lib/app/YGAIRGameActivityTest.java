/*
 * Tests the AIR game screen's loopback socket bridge. Each test sets up YGAIRGameActivity, reads
 * the port it stored in app state, and connects a Content client that writes request frames and
 * reads reply frames. The client sends a method name with optional name/value params, and reads
 * the return_data of a reply. Some commands send no reply, so tests call reply() only where one is
 * expected; an unread frame would be taken as the answer to the next question. Results are checked
 * in the application's app state, preferences, player and database, and in the params the stub
 * server sServer recorded.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telsatia.example.ExampleApplication;
import com.telsatia.example.ExampleLauncherActivity;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.model.Player;
import com.telsatia.stubs.PlatformServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The AIR game screen as the app opens it, played by a "content" that speaks the bridge's frames. */
@RunWith(RobolectricTestRunner.class)
public class YGAIRGameActivityTest extends ServerTestBase {

    private YGApplication mApp;
    private ActivityController<YGAIRGameActivity> mScreen;
    /**
     * Connected in openScreen only after setup() has run, so the bridge is already listening on
     * the published port.
     */
    private Content mContent;

    @Before
    public void openScreen() throws Exception {
        mApp = (YGApplication) RuntimeEnvironment.getApplication();
        mScreen = Robolectric.buildActivity(YGAIRGameActivity.class,
                new Intent(mApp, YGAIRGameActivity.class)).setup();
        // The port is stored in app state as decimal text, so it is parsed back to an int here.
        mContent = new Content(Integer.parseInt(mApp.getAppState("air.bridge.port")));
    }

    @After
    public void closeScreen() throws Exception {
        // The client is closed before the screen is destroyed; the isDestroyed check skips a
        // second destroy when a test has already torn the screen down itself.
        mContent.close();
        if (!mScreen.get().isDestroyed()) {
            mScreen.pause().stop().destroy();
        }
    }

    @Test
    public void bridgePortIsPublishedAndDestroyStopsIt() throws Exception {
        int port = Integer.parseInt(mApp.getAppState("air.bridge.port"));
        // The same port is also written as UTF-8 text into a file named yg_app in the files dir,
        // and getAppData for the port key returns it through the socket.
        File portFile = new File(mApp.getFilesDir(), "yg_app");
        assertEquals(String.valueOf(port), new String(Files.readAllBytes(portFile.toPath()), "UTF-8"));
        mContent.call("getAppData", "key", "air.bridge.port");
        assertEquals(String.valueOf(port), mContent.reply());

        mScreen.pause().stop().destroy();

        // Destroying the screen deletes the port file and ends this connection, so read() reports
        // end of stream (-1) instead of blocking.
        assertFalse(portFile.exists());
        assertEquals(-1, mContent.in.read());
        // The check passes once a fresh connection to the port is refused, which shows the
        // listener itself is gone and not just this client's connection.
        TestHost.waitFor(() -> {   // a closed listener may take a moment to refuse
            try {
                new Socket(InetAddress.getLoopbackAddress(), port).close();
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }

    @Test
    public void appDataAndRegistrationAnswerThroughTheSocket() throws Exception {
        mContent.call("getAppData", "key", "k");
        // An unset key is answered with an empty string rather than an error or no frame.
        assertEquals("", mContent.reply());
        // setAppData sends no reply frame; the getAppData that follows shows the value was stored,
        // and so does the application's app state.
        mContent.call("setAppData", "key", "k", "value", "v1");
        mContent.call("getAppData", "key", "k");
        assertEquals("v1", mContent.reply());
        assertEquals("v1", mApp.getAppState("k"));

        mContent.call("isRegisteredPlayer");
        // Registration is answered as the text "false" or "true", and turns true as soon as a
        // token is stored in preferences.
        assertEquals("false", mContent.reply());
        mApp.getPreferences().setYoinkToken("7|em|abc");
        mContent.call("isRegisteredPlayer");
        assertEquals("true", mContent.reply());
    }

    @Test
    public void platformEventsReachTheContentUntilItsListenerIsCleared() throws Exception {
        // Once a callback name is set, each platform event is sent to the client as its own frame,
        // with the event number as return_data.
        mContent.call("setYGPlatformEventListener", "callbackName", "onPlatformEvent");
        mContent.call("showFeeds");
        // Opening the feed overlay gives event 1, the leaderboard screen gives 3 and the user flow
        // screen gives 5, each read in the order it was raised.
        assertEquals("1", mContent.reply());
        Robolectric.buildActivity(LeaderboardActivity.class, new Intent(mApp, LeaderboardActivity.class)).setup();
        assertEquals("3", mContent.reply());
        Robolectric.buildActivity(YGUserFlowActivity.class, new Intent(mApp, YGUserFlowActivity.class)).setup();
        assertEquals("5", mContent.reply());

        // An empty callback name clears the listener, so later events send no frames.
        mContent.call("setYGPlatformEventListener", "callbackName", "");
        mContent.call("hideFeeds");            // closing the overlay raises event 2
        mContent.call("getAppData", "key", "k");
        assertEquals("", mContent.reply());    // the next frame is the answer, not the event
    }

    @Test
    public void gameOverStoresTheBestScoreSubmitsItAndPushesTheNickname() throws Exception {
        // A stored token and id 7 make the player registered. Two classic rows follow: player 3
        // with 800 at friend rank 1, and player 7 with 600 at friend rank 2.
        mApp.getPreferences().setYoinkToken("7|em|abc");
        Player me = mApp.getPlayer();
        me.setYoinkId(7);
        me.setNickname("Zorro");
        SQLiteDatabase db = mApp.getWritableDatabase();
        insertScore(db, 3, 800, 1);
        insertScore(db, 7, 600, 2);

        // The scores travel as a JSON object inside a string param; the timed score is 0.
        mContent.call("gameOvered", "scores", "{\"classic\":1000,\"timed\":0}");
        // Waits until the stub server has recorded exactly one user/update before checking any
        // result.
        TestHost.waitFor(() -> sServer.paramsOf("user/update").size() == 1);

        // Trace: 1000 replaces player 7's 600 and beats player 3's 800, so 7 moves to friend rank
        // 1 and 3 drops to 2.
        assertEquals(1000, scoreOf(db, 7, "score"));
        assertEquals(1, scoreOf(db, 7, "friend_rank"));
        assertEquals(2, scoreOf(db, 3, "friend_rank"));
        // The timed score of 0 leaves no leaderboard row of type 2.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "leaderboard_scores", "leaderboard_type=2"));
        assertEquals(1000L, mApp.getPreferences().loadPlayer().getScore(1).getScore());
        // Only one entry is submitted, the classic 1000; the zero timed score is not sent.
        JSONArray submitted = new JSONArray(sServer.lastParams("leaderboards/add").get("score"));
        assertEquals(1, submitted.length());
        assertEquals(1000, submitted.getJSONObject(0).getInt("score"));
        assertEquals("Zorro", new JSONObject(sServer.lastParams("user/update").get("data")).getString("display_name"));

        // a lower score: the table keeps the best; the ranks now carry the nickname, so no push
        me.getScore(1).setGlobalRank(0);
        // 700 is below the stored 1000. Resetting the global rank to 0 beforehand lets the wait
        // see the rank come back as 1 after this game over.
        mContent.call("gameOvered", "scores", "{\"classic\":700}");
        TestHost.waitFor(() -> me.getScore(1).getGlobalRank() == 1);
        assertEquals(1000, scoreOf(db, 7, "score"));
        assertEquals(1000L, mApp.getPreferences().loadPlayer().getScore(1).getScore());
        // No second user/update arrives within the wait, so the nickname is not pushed again.
        assertFalse(sServer.await("user/update", 2, 1000));
    }

    @Test
    public void screenCommandsOpenTheirScreens() throws Exception {
        Robolectric.buildActivity(ExampleLauncherActivity.class).setup();
        YGAIRGameActivity screen = mScreen.get();

        mContent.call("showFeeds");
        mContent.call("showLeaderboard", "type", "Timed");
        mContent.call("showNewUserFlow");      // no name: the flow for an unregistered player
        mContent.call("showFeedback");
        // The commands go out in order on one connection; waiting for contentsFinished to finish
        // the screen ensures the earlier commands were handled before their effects are checked.
        mContent.call("contentsFinished");
        TestHost.waitFor(screen::isFinishing);

        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedOverlay);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Map<String, Intent> started = new HashMap<>();
        // Drains every started intent into a map keyed by class name, so the checks don't depend
        // on start order; if a class started twice, only its last intent would be kept.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            started.put(next.getComponent().getClassName(), next);
        }
        // The "Timed" text param selects the example app's timed leaderboard type in the intent
        // extra.
        assertEquals(ExampleApplication.LB_TYPE_TIMED,
                started.get(LeaderboardActivity.class.getName()).getIntExtra("LeaderboardType", 0));
        // With no flow name and no token, the unregistered prompt flow is started.
        assertEquals("nuf_prompt", started.get(YGUserFlowActivity.class.getName()).getStringExtra("UserflowName"));
        assertTrue(started.containsKey(YGFeedbackScreenActivity.class.getName()));
    }

    @Test
    public void facebookPostRepliesThroughTheSocket() throws Exception {
        mApp.getPreferences().setYoinkToken("7|em|abc");

        // The reply is JSON with statusCode 200 and a post_id. The server receives the type merged
        // with the params object in its data field.
        mContent.call("postOnFacebook", "type", "highscore", "params", "{\"score\":1000}");
        JSONObject reply = new JSONObject(mContent.reply());
        assertEquals(200, reply.getInt("statusCode"));
        assertTrue(reply.has("post_id"));
        JSONObject posted = new JSONObject(sServer.lastParams("facebook/post").get("data"));
        assertEquals("highscore", posted.getString("type"));
        assertEquals(1000, posted.getInt("score"));

        sServer.refuseNext("facebook/post", PlatformServer.ERR_NOT_FOUND);
        mContent.call("postOnFacebook", "type", "highscore", "params", "{\"score\":1000}");
        // When the server refuses the call, its error code comes back offset by 10000 in
        // statusCode.
        assertEquals(10000 + PlatformServer.ERR_NOT_FOUND, new JSONObject(mContent.reply()).getInt("statusCode"));
    }

    /**
     * Writes a row straight into leaderboard_scores under the example app's classic type,
     * bypassing the app's own score handling.
     */
    private static void insertScore(SQLiteDatabase db, int yoinkId, long score, int friendRank) {
        ContentValues values = new ContentValues();
        values.put("leaderboard_type", ExampleApplication.LB_TYPE_CLASSIC);
        values.put("yoink_id", yoinkId);
        values.put("score", score);
        values.put("friend_rank", friendRank);
        db.insert("leaderboard_scores", null, values);
    }

    /**
     * Reads one column of the player's row on leaderboard type 1. The column name is spliced into
     * the SQL, so it is only ever passed a fixed name. longForQuery throws if no row matches.
     */
    private static long scoreOf(SQLiteDatabase db, int yoinkId, String column) {
        return DatabaseUtils.longForQuery(db, "SELECT " + column + " FROM leaderboard_scores"
                + " WHERE leaderboard_type=1 AND yoink_id=?", new String[] {String.valueOf(yoinkId)});
    }

    /** The AIR content's side of the bridge: frames "ygpf", app id, writeUTF(json). */
    private static final class Content {
        /**
         * One client connection per test, opened in the constructor and closed only by close().
         */
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Content(int port) throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            // A 10-second read timeout makes a missing reply fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
        }

        /** Sends a method with its params as name, value pairs (none: no "params" at all). */
        void call(String method, String... nameValues) throws Exception {
            JSONObject request = new JSONObject().put("method", method);
            // With no pairs, the request has no params key at all. An odd number of arguments
            // would throw when reading the missing value.
            if (nameValues.length > 0) {
                JSONArray params = new JSONArray();
                for (int i = 0; i < nameValues.length; i += 2) {
                    params.put(new JSONObject().put("name", nameValues[i]).put("value", nameValues[i + 1]));
                }
                request.put("params", params);
            }
            // A frame is four marker bytes, a big-endian int 1 and a writeUTF string. writeUTF
            // prefixes a two-byte length, so a request whose encoded JSON exceeds 65535 bytes
            // would throw.
            out.write("ygpf".getBytes());
            out.writeInt(1);
            out.writeUTF(request.toString());
            out.flush();
        }

        /** Waits for the next frame and gives its return_data. */
        String reply() throws Exception {
            // Waits until bytes are buffered. An IOException also ends the wait, so the readFully
            // below reports the failure instead of the wait timing out.
            TestHost.waitFor(() -> {
                try {
                    return in.available() > 0;
                } catch (IOException e) {
                    return true;
                }
            });
            byte[] marker = new byte[4];
            in.readFully(marker);
            // Checks the marker and the id before decoding; getString throws if the reply has no
            // return_data.
            assertEquals("ygpf", new String(marker, "US-ASCII"));
            assertEquals(1, in.readInt());
            return new JSONObject(in.readUTF()).getString("return_data");
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
