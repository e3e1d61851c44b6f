/*
 * Tests the YGJSLibrary that the game screen registers for its page's script. Before each test, a
 * fresh game screen is opened and its library taken. GameScreenHost.callback returns the text the
 * library passed to the named page callback, and the tests parse it as JSON. Server calls go to
 * the stub server: refused calls report 10000 plus the server's error code, and local failures
 * report their own codes. Some tests set the library's request fields directly to reach the
 * failure paths.
 */
package com.telsatia.lib.js;

import static com.telsatia.lib.app.GameScreenHost.callback;
import static com.telsatia.lib.app.GameScreenHost.jsLib;
import static com.telsatia.lib.app.GameScreenHost.launch;
import static com.telsatia.lib.app.GameScreenHost.open;
import static com.telsatia.lib.app.GameScreenHost.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;

import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGGameActivity;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.response.WSResponseStringParser;
import com.telsatia.stubs.PlatformServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** What the game page's script calls on YGJsLib, as the game screen registered it. */
@RunWith(RobolectricTestRunner.class)
public class YGJSLibraryTest extends ServerTestBase {

    private YGApplication mApp;
    private YGGameActivity mGame;
    private YGJSLibrary mLib;

    @Before
    public void openGame() throws Exception {
        mApp = (YGApplication) RuntimeEnvironment.getApplication();
        launch();
        mGame = open(YGGameActivity.class);
        mLib = jsLib(mGame);
    }

    @Test
    public void callWebServiceCallsBackWithResultOrServerErrorCode() throws Exception {
        mApp.getPreferences().setYoinkToken("9|em|abc");
        // The token's leading 9 is the player, so "me" resolves to yid 9, and the result also
        // carries statusCode 200.
        mLib.callWebService("user", "view", "{\"yid\":\"me\"}", "onView");
        JSONObject result = new JSONObject(callback(mGame, "onView"));
        assertEquals(9, result.getInt("yid"));
        assertEquals(200, result.getInt("statusCode"));

        sServer.refuseNext("user/view", PlatformServer.ERR_NOT_FOUND);
        mLib.callWebService("user", "view", "{\"yid\":\"me\"}", "onRefused");
        assertEquals(10000 + PlatformServer.ERR_NOT_FOUND,
                new JSONObject(callback(mGame, "onRefused")).getInt("statusCode"));
    }

    @Test
    public void serviceErrorWithoutJsonBodyStillCallsBack() throws Exception {
        // A request is built with the library as its listener and queued under a callback name,
        // then fed status 600 with a body that is not JSON. The callback still fires, with
        // statusCode 19999.
        WSRequest call = mApp.getRequestFactory().createRequest(mLib, new WSResponseStringParser());
        mLib.mRequestQueue.put(call, "onFailed");
        call.receivedResponse(600, "Service Unavailable");
        assertEquals(19999, new JSONObject(callback(mGame, "onFailed")).getInt("statusCode"));

        WSRequest register = mApp.getRequestFactory().createRequest(mLib, new WSResponseStringParser());
        // The registration path keeps its request and callback name in separate fields, and it
        // fails the same way.
        mLib.mRegisterRequest = register;
        mLib.mcallbackRegister = "onRegisterFailed";
        register.receivedResponse(600, "Service Unavailable");
        assertEquals(19999, new JSONObject(callback(mGame, "onRegisterFailed")).getInt("statusCode"));
    }

    @Test
    public void linkWithNoAppToOpenItDoesNotCrash() {
        // checkActivities(true) makes a start with no matching activity throw. Both links still
        // return true, so the failure is handled inside the client.
        shadowOf(mApp).checkActivities(true);
        YGWebView view = webView(mGame);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:help@example.com"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/"));
    }

    @Test
    public void eachSoundPlayerIsReleasedAndNoUnpreparedOneStarts() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Only the first sound has media info (100 ms long), so the asset sound cannot be
        // prepared. After 200 ms both players have been released (END), and the unprepared one
        // never started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/a.wav"), new MediaInfo(100, 0));
        mLib.playSound("http://127.0.0.1/a.wav");
        mLib.playSound("file:///android_asset/none.wav");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void signUpWithEmailOrAskScreenForFacebook() throws Exception {
        mLib.registerUser("ann@example.com", "secret", "onRegistered");
        // Signing up with an email gives a token containing |em|; a wrong password comes back as
        // 10000 plus the bad-login code.
        assertTrue(new JSONObject(callback(mGame, "onRegistered")).getString("yoink_token").contains("|em|"));
        mLib.authenticateUser("ann@example.com", "wrong", "onLogin");
        assertEquals(10000 + PlatformServer.ERR_BAD_LOGIN,
                new JSONObject(callback(mGame, "onLogin")).getInt("statusCode"));

        List<ContentsStatusEvent> events = new ArrayList<>();
        mLib.setContentsStatusListener(events::add);
        // An empty email and password ask the screen for a Facebook connect, passing the library
        // itself as the event data. loginSucceeded then completes the request with a |fb| token.
        mLib.registerUser("", "", "onFacebook");
        assertEquals(ContentsStatusEvent.FACEBOOK_CONNECT_REQUIRED, events.get(0).getType());
        assertSame(mLib, events.get(0).getData());
        mLib.loginSucceeded("fb-user-1");                // the sign-in the screen ran
        assertTrue(new JSONObject(callback(mGame, "onFacebook")).getString("yoink_token").contains("|fb|"));

        mLib.authenticateUser(null, null, "onFacebookFailed");
        // loginFailed's code reaches the callback as given, with no 10000 offset.
        mLib.loginFailed(7, "cancelled");
        assertEquals(7, new JSONObject(callback(mGame, "onFacebookFailed")).getInt("statusCode"));
    }

    @Test
    public void profilePostAppDataLogAndRegistration() throws Exception {
        assertFalse(mLib.isRegisteredPlayer());
        // The token's leading 12 is used as the player id: getUserProfile(0) returns yid 12, and
        // the post id starts with "12_".
        mApp.getPreferences().setYoinkToken("12|fb|abc");
        assertTrue(mLib.isRegisteredPlayer());

        mLib.setUserProfile("{\"display_name\":\"Zed\"}", "onSet");
        assertEquals("Zed", new JSONObject(callback(mGame, "onSet")).getString("display_name"));
        mLib.getUserProfile(0, "onGet");
        JSONObject me = new JSONObject(callback(mGame, "onGet"));
        assertEquals(12, me.getInt("yid"));
        assertEquals("Zed", me.getString("display_name"));

        File shot = new File(mApp.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        // Each attachment path is uploaded as a file keyed by its name, and the data param keeps
        // only the message.
        mLib.postMessageOnFacebook("{\"message\":\"hi\",\"attachments\":[\"" + shot + "\"]}", "onPost");
        assertTrue(new JSONObject(callback(mGame, "onPost")).getString("post_id").startsWith("12_"));
        assertArrayEquals(new byte[] {1, 2, 3}, sServer.lastFiles("facebook/post").get("shot.png"));
        assertEquals("{\"message\":\"hi\"}", sServer.lastParams("facebook/post").get("data"));

        // An unset key gives null here, while the socket bridge answers with an empty string; a
        // second set replaces the value.
        assertNull(mLib.getAppData("level"));
        mLib.setAppData("level", "3");
        mLib.setAppData("level", "4");
        assertEquals("4", mLib.getAppData("level"));

        mLib.addLog("page.tap", "start");
        // The log row is written asynchronously, so the test waits for exactly one matching row in
        // app_log.
        TestHost.waitFor(() -> DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "app_log",
                "tag='page.tap' and value='start'") == 1);
    }
}
