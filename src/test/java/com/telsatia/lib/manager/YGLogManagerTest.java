/*
 * Checks that the log manager stores log rows in the app_log table, posts them as a JSON array in
 * the "data" parameter of the track request to the shared test server, and deletes them once they
 * are answered. While a post is in flight, its rows sit in app_log_cached. A refused post leaves
 * them there marked with status -1, so the next post sends the same data again. Every check polls
 * the writable database through TestHost.waitFor, because rows are written and posted away from
 * the test thread.
 */
package com.telsatia.lib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGGameActivity;
import com.telsatia.stubs.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class YGLogManagerTest extends ServerTestBase {

    /**
     * Path under which the test server records track requests; await and paramsOf are keyed by it.
     */
    private static final String TRACK = "track/track.php";

    private YGApplication mApp;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        mApp = (YGApplication) RuntimeEnvironment.getApplication();
        // The same database the application writes its logs into, so the counts read here see the
        // manager's rows.
        mDb = mApp.getWritableDatabase();
    }

    /**
     * Counts the rows of table that match the SQL where clause; a null where counts every row.
     */
    private long rows(String table, String where) {
        return DatabaseUtils.queryNumEntries(mDb, table, where);
    }

    @Test
    public void gameScreenLogsArePostedAndDroppedOnceAnswered() throws Exception {
        // The times taken before and after the screen starts bracket the start log's creation
        // time, which is compared in seconds further down.
        long before = System.currentTimeMillis();
        ActivityController<YGGameActivity> game =
                Robolectric.buildActivity(YGGameActivity.class, new Intent(mApp, YGGameActivity.class)).setup();
        // The game screen adds its start log off the test thread, so the test waits for exactly
        // one such row before pausing it.
        TestHost.waitFor(() -> rows("app_log", "tag='game.start'") == 1);
        long after = System.currentTimeMillis();

        game.pause().stop();   // the screen posts its logs
        // await returns false if no track request arrives within 10000 ms.
        assertTrue(sServer.await(TRACK, 1, 10000));

        // The posted array may hold other logs as well, so the start log is found by its tag
        // suffix; if several match, the last one wins.
        JSONArray posted = new JSONArray(sServer.paramsOf(TRACK).get(0).get("data"));
        JSONObject start = null;
        for (int i = 0; i < posted.length(); i++) {
            if (posted.getJSONObject(i).getString("tag").endsWith(".start")) start = posted.getJSONObject(i);
        }
        // The row is stored as 'game.start' but posted with a prefix, so the prefix is added when
        // the logs are posted.
        assertEquals("nom.example.platform.game.start", start.getString("tag"));
        assertEquals("game", start.getString("value"));
        long seconds = start.getLong("created_time");
        // created_time is sent in seconds, so the millisecond bounds are divided by 1000 before
        // the comparison.
        assertTrue(seconds >= before / 1000 && seconds <= after / 1000);
        assertEquals("1", sServer.paramsOf(TRACK).get(0).get("appid"));

        // Once the server answers, both the stored row and its cached copy are removed.
        TestHost.waitFor(() -> rows("app_log", "tag='game.start'") == 0 && rows("app_log_cached", null) == 0);
    }

    @Test
    public void refusedLogsAreMarkedAndSentAgainByTheNextPost() throws Exception {
        YGLogManager logs = YGLogManager.getInstance();
        // The time is given in milliseconds; 1300000000000 ms is expected on the wire as
        // 1300000000 seconds.
        logs.addLog("feed.start", "", 1300000000000L);
        TestHost.waitFor(() -> rows("app_log", null) == 1);

        // The next track request is answered with the bad-params error instead of success.
        sServer.refuseNext(TRACK, PlatformServer.ERR_BAD_PARAMS);
        logs.postLogs();
        assertTrue(sServer.await(TRACK, 1, 10000));
        // A refused post moves the row out of app_log into app_log_cached with status -1 rather
        // than deleting it.
        TestHost.waitFor(() -> rows("app_log_cached", "status=-1") == 1);
        assertEquals(0, rows("app_log", null));

        logs.postLogs();
        assertTrue(sServer.await(TRACK, 2, 10000));
        TestHost.waitFor(() -> rows("app_log_cached", null) == 0);
        String sent = sServer.paramsOf(TRACK).get(1).get("data");
        // The retry sends exactly the same data string as the refused post.
        assertEquals(sServer.paramsOf(TRACK).get(0).get("data"), sent);
        JSONObject row = new JSONArray(sent).getJSONObject(0);
        assertEquals("nom.example.platform.feed.start", row.getString("tag"));
        assertEquals(1300000000, row.getLong("created_time"));
    }

    @Test
    public void postingThreadsEndOnceTheirLogsAreAnswered() throws Exception {
        YGLogManager logs = YGLogManager.getInstance();
        logs.addLog("feed.start", "", 1300000000000L);
        TestHost.waitFor(() -> rows("app_log", null) == 1);

        logs.postLogs();
        assertTrue(sServer.await(TRACK, 1, 10000));
        TestHost.waitFor(() -> rows("app_log_cached", null) == 0);
        // The posting threads are instances of classes nested in YGLogManager; the test passes
        // only once none of them is still alive after the answer.
        TestHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == YGLogManager.class));
    }
}
