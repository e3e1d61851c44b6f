/*
 * Tests the leaderboard screen under Robolectric against the test server `sServer` that the base
 * class provides. Each test seeds the server's boards with HTTP requests (`submit`, `get`, `enc`).
 * It also writes the local `leaderboard_scores` table directly (`cache`) and reads it back in
 * insertion order (`cachedRows`). The on-screen adapter is read through `rows` and `highlight`.
 * The first test depends on call order: each `refuseNext` must be queued before the request it
 * should fail, and the `await` counts 1, 2, 3 and 5 grow with every friends request the screen
 * makes.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.LeaderboardItemView;
import com.telsatia.stubs.PlatformServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest extends ServerTestBase {

    @Test
    public void showsCachedTypeRefreshesItAndAsksForNickname() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        // the server's boards: Ace 900 (classic) and 40 (timed), Bolt 500, the local player 300
        submit(7, "Ace", 1, 900);
        submit(7, "Ace", 2, 40);
        submit(8, "Bolt", 1, 500);
        // A null name skips `user/update`, so player 9 has no display name on the server; the
        // nickname must come from the local prompt.
        submit(9, null, 1, 300);
        // the local player, no nickname yet, has a higher classic score than the server keeps
        // and a timed score the server does not have
        Player me = app.getPlayer();
        // Id 9 matches the server's player 9, so a refresh can merge the local scores into that
        // player's row.
        me.setYoinkId(9);
        // 700 beats the server's 300 for type 1, so after a refresh the row should read 9:700,
        // ranked between 900 and 500.
        me.setScore(score(1, 700));
        me.setScore(score(2, 55));
        // the cache, out of order; its first refresh is refused, so the screen shows these rows
        cache(app, 1, 8, 500);
        cache(app, 1, 7, 900);
        cache(app, 1, 9, 300);
        cache(app, 2, 7, 40);
        // With both first requests refused, the list keeps the cached rows and the rank-one lines
        // fall back to their no-player text.
        sServer.refuseNext("leaderboards/friends", PlatformServer.ERR_NOT_FOUND);
        sServer.refuseNext("leaderboards/globalAllTopOne", PlatformServer.ERR_NOT_FOUND);

        // the game's contents ask for the classic board
        YGGameActivity game = Robolectric.buildActivity(YGGameActivity.class).setup().get();
        // The page's JavaScript interface is fetched by its registered name, so the test calls
        // `showLeaderboard` just as page script would.
        YGJSLibrary js = (YGJSLibrary) shadowOf(game.mWebView).getJavascriptInterface("YGJsLib");
        js.showLeaderboard("classic");
        // Runs the work posted to the main looper, so the leaderboard's start `Intent` is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the recorded `Intent`, so the screen gets whatever board choice
        // `showLeaderboard("classic")` put in it.
        LeaderboardActivity lb = Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();

        ListView list = (ListView) lb.findViewById(R.id.lv_leader_board);
        assertEquals("7:900 8:500 9:300", rows(list));
        // `getView` with a null convert view inflates a fresh row; only the local player's row
        // (yid 9, index 2) shows the background mark.
        assertEquals(View.GONE, highlight(list, 0));
        assertEquals(View.VISIBLE, highlight(list, 2));
        assertButtons(lb, R.drawable.btn_type_selected, R.drawable.btn_type_default);

        // no nickname: the prompt refuses 3 characters and saves 4
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText name = (EditText) prompt.findViewById(R.id.et_nickname);
        name.setText("Abc");
        prompt.findViewById(R.id.btn_done).performClick();
        assertTrue(prompt.isShowing());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.iv_nickname_error).getVisibility());
        // "Zorro" has five characters, so the accepted length is not limited to exactly four.
        name.setText("Zorro");
        prompt.findViewById(R.id.btn_done).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("Zorro", app.getPreferences().loadPlayer().getNickname());
        // The adapter's own `Player` at index 2 is renamed too, not only the saved one.
        assertEquals("Zorro", ((Player) list.getAdapter().getItem(2)).getNickname());

        // no rank-one players from the server yet: each type's line tells so
        String fmt = lb.getString(R.string.leaderboard_feed_global_rank_one);
        // Waits up to 10000 ms for the first (refused) rank-one request, then idles so its result
        // reaches the two lines.
        assertTrue(sServer.await("leaderboards/globalAllTopOne", 1, 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(fmt, "Classic", "Nobody", "no score"), text(lb, R.id.tv_feed_g1_classic));
        assertEquals(String.format(fmt, "Timed", "Nobody", "no score"), text(lb, R.id.tv_feed_g1_timed));

        // the timed button shows the cached timed rows (its refresh refused) and swaps the images
        assertTrue(sServer.await("leaderboards/friends", 1, 10000));
        // Queued before the click, so the timed board's refresh fails as well and only cached rows
        // can show.
        sServer.refuseNext("leaderboards/friends", PlatformServer.ERR_NOT_FOUND);
        lb.findViewById(R.id.btn_type_timed).performClick();
        // Only the cached timed row appears; the local 55 is absent because no refresh has
        // succeeded for this type.
        assertEquals("7:40", rows(list));
        assertButtons(lb, R.drawable.btn_type_default, R.drawable.btn_type_selected);
        assertTrue(sServer.await("leaderboards/friends", 2, 10000));

        // each type is refreshed from the server: the local higher score in rank, a local score
        // the server lacks added
        lb.findViewById(R.id.btn_type_classic).performClick();
        // The third friends request is not refused, so the classic cache is rebuilt from the
        // server's answer.
        assertTrue(sServer.await("leaderboards/friends", 3, 10000));
        assertEquals("9", sServer.lastParams("leaderboards/friends").get("yid"));
        // The server's 300 for player 9 gives way to the local 700. Because `cachedRows` orders by
        // `_id`, the rewritten rows are stored in rank order.
        TestHost.waitFor(() -> "7:900 9:700 8:500".equals(cachedRows(app, 1)));
        lb.findViewById(R.id.btn_type_timed).performClick();
        // 9:55 is added after 7:40 even though the server had no timed score for player 9.
        TestHost.waitFor(() -> "7:40 9:55".equals(cachedRows(app, 2)));

        lb.findViewById(R.id.btn_navi_next).performClick();
        // The next button ends the screen with `RESULT_OK` and `CLICK_NEXT` in the result
        // `Intent`.
        assertExit(lb, LeaderboardActivity.CLICK_NEXT);

        // opened again: the rank-one lines come from the server
        LeaderboardActivity again = Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();
        // Polled because the rank-one lines fill in only after the background request returns: Ace
        // with 900 on classic and 40 on timed.
        TestHost.waitFor(() -> String.format(fmt, "Timed", "Ace", "40").equals(text(again, R.id.tv_feed_g1_timed)));
        assertEquals(String.format(fmt, "Classic", "Ace", "900"), text(again, R.id.tv_feed_g1_classic));
        // The fifth friends request is the one made by the reopened screen.
        assertTrue(sServer.await("leaderboards/friends", 5, 10000));
        again.findViewById(R.id.btn_navi_back).performClick();
        assertExit(again, LeaderboardActivity.CLICK_BACK);
    }

    @Test
    public void ownRankLinesShowThePlayersGlobalRankOrNoScore() {
        YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
        Score classic = score(1, 700);
        classic.setGlobalRank(2);
        app.getPlayer().setScore(classic);

        LeaderboardActivity lb = Robolectric.buildActivity(LeaderboardActivity.class,
                new Intent(app, LeaderboardActivity.class)).setup().get();

        assertEquals("Classic - your global rank: #2", text(lb, R.id.tv_feed_my_rank_classic));
        // A type with no local score shows the no-score string instead of a rank.
        assertEquals(lb.getString(R.string.leaderboard_no_score), text(lb, R.id.tv_feed_my_rank_timed));
    }

    @Test
    public void typeWithoutCachedRowsListsNoOneElse() throws Exception {
        YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
        cache(app, 1, 7, 900);
        sServer.refuseNext("leaderboards/friends", PlatformServer.ERR_NOT_FOUND);
        LeaderboardActivity lb = Robolectric.buildActivity(LeaderboardActivity.class,
                new Intent(app, LeaderboardActivity.class).putExtra(LeaderboardActivity.LEADERBOARD_TYPE, 1)).setup().get();
        ListView list = (ListView) lb.findViewById(R.id.lv_leader_board);
        assertEquals("7:900", rows(list));

        lb.findViewById(R.id.btn_type_timed).performClick();
        // Timed has no cached rows and this player has no timed score, so the adapter is empty and
        // `rows` returns "".
        assertEquals("", rows(list));
    }

    @Test
    public void localScoreIsCachedWhenTheServerBoardIsEmpty() throws Exception {
        YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
        app.getPlayer().setYoinkId(9);
        app.getPlayer().setScore(score(3, 55));
        // The server holds no type-3 board, so the cache ends up with only the local row, 9:55.
        new LeaderboardCacheUpdateService(app, 3, null).start();
        TestHost.waitFor(() -> "9:55".equals(cachedRows(app, 3)));
    }

    @Test
    public void rowWithEmptyLastNameBindsAndReboundRowKeepsOneFlipLoop() {
        YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
        // Inflated with no parent; the row is bound directly, outside any list.
        LeaderboardItemView row = (LeaderboardItemView) LayoutInflater.from(app).inflate(R.layout.leaderboard_item_flip, null);
        Player ann = new Player();
        ann.setFirstName("Ann");
        ann.setLastName("");
        row.setContents(ann, 1, 1);
        // With an empty last name the name view stays empty even though a first name is set.
        assertEquals("", ((TextView) row.findViewById(R.id.tv_playername)).getText().toString());

        // bound again a second later: the first binding's flip, due at 2 s, is gone
        View photo = row.findViewById(R.id.grp_photo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.setContents(ann, 2, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Timeline: first bind at 0 s, flip due at 2 s; rebind at 1 s drops it and schedules one
        // at 3 s. So at 2 s there is no animation, and at 3 s there is exactly this one.
        assertTrue(shadowOf(photo).getAnimations().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(photo).getAnimations().isEmpty());
    }

    private static Score score(int type, long value) {
        Score score = new Score();
        score.setScoreType(type);
        score.setScore(value);
        return score;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertExit(Activity activity, int exitType) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // `getIntExtra` defaults to 0 when `EXIT_TYPE` is missing, so a finish without the extra
        // fails against either click constant.
        assertEquals(exitType, shadowOf(activity).getResultIntent().getIntExtra(LeaderboardActivity.EXIT_TYPE, 0));
    }

    private static void assertButtons(Activity lb, int classicImage, int timedImage) {
        ImageButton classic = (ImageButton) lb.findViewById(R.id.btn_type_classic);
        ImageButton timed = (ImageButton) lb.findViewById(R.id.btn_type_timed);
        // Compares the resource id the button's drawable was created from, which tells the
        // selected image from the default one.
        assertEquals(classicImage, shadowOf(classic.getDrawable()).getCreatedFromResId());
        assertEquals(timedImage, shadowOf(timed.getDrawable()).getCreatedFromResId());
    }

    private static int highlight(ListView list, int row) {
        View item = list.getAdapter().getView(row, null, list);
        return item.findViewById(R.id.iv_leaderboard_item_background).getVisibility();
    }

    /**
     * Builds "yid:score" per adapter row, space-separated, e.g. "7:900 8:500". It uses the type-1
     * score when the player has one, otherwise type 2, so the same helper serves both boards.
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Player p = (Player) list.getAdapter().getItem(i);
            out.append(i > 0 ? " " : "").append(p.getYoinkId()).append(':').append(p.getScore(p.getScore(1) != null ? 1 : 2).getScore());
        }
        return out.toString();
    }

    /**
     * Orders by `_id`, i.e. insertion order, so the string shows the order in which a refresh
     * wrote the rows, not a sort by score.
     */
    private static String cachedRows(YGApplication app, int type) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = app.getReadableDatabase().rawQuery(
                "SELECT yoink_id, score FROM leaderboard_scores WHERE leaderboard_type=? ORDER BY _id",
                new String[] { String.valueOf(type) })) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? " " : "").append(c.getInt(0)).append(':').append(c.getLong(1));
            }
        }
        return out.toString();
    }

    /**
     * Writes straight into the screen's cache table under the app's id, with an empty nickname,
     * bypassing any refresh.
     */
    private static void cache(YGApplication app, int type, int yid, long score) {
        ContentValues row = new ContentValues();
        row.put("app_id", app.getAppId());
        row.put("leaderboard_type", type);
        row.put("yoink_id", yid);
        row.put("nick_name", "");
        row.put("score", score);
        app.getWritableDatabase().insert("leaderboard_scores", null, row);
    }

    /** Makes the server's data: a player (and display name) with a score on a board. */
    private static void submit(int yid, String name, int lbid, long score) throws Exception {
        // The server takes the player from the token's leading yid, so each call acts as player
        // `yid`.
        String token = "yoink_token=" + enc(yid + "|em|t");
        if (name != null) {
            get("user/update?" + token + "&data=" + enc("{\"display_name\":\"" + name + "\"}"));
        }
        get("leaderboards/add?" + token + "&appid=1&score=" + enc("[{\"lbid\":" + lbid + ",\"score\":" + score + "}]"));
    }

    private static void get(String serviceQuery) throws Exception {
        // Reads the whole body so the request has finished before the next `submit` step runs.
        try (InputStream in = new URL(sServer.getBaseUrl() + "/platform/" + serviceQuery).openStream()) {
            in.readAllBytes();
        }
    }

    private static String enc(String s) {
        // `URLEncoder` writes spaces as '+' and a literal '+' as %2B. Replacing every '+'
        // therefore only turns spaces into %20, e.g. "a b" becomes "a%20b".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
