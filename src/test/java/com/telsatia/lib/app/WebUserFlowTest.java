package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebUserFlowTest extends UserFlowTestBase {

    private static WebView webView(YGUserFlowActivity flow) {
        return find(flow.getWindow().getDecorView(), v -> v instanceof WebView);
    }

    @Test
    public void contentsWithUrlSchemeLoad() {
        YGUserFlowActivity flow = openFlow(YGUserFlowActivity.class, "nuf_fb");

        assertEquals(sServer.getBaseUrl() + "/nuf/index.html", shadowOf(webView(flow)).getLastLoadedUrl());
    }

    @Test
    public void missingLocalContentsShowNotAvailableAlertWhoseOkFinishes() {
        YGUserFlowActivity flow = openFlow(YGUserFlowActivity.class, "nuf_prompt");

        assertNull(shadowOf(webView(flow)).getLastLoadedUrl());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(flow.getString(R.string.nuf_not_available_title), shadowOf(alert).getTitle().toString());
        assertFalse(flow.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flow.isFinishing());
    }

    @Test
    public void contentsFinishedWithUserInfoStoresPlayerSubmitsScoresAndEnds() throws Exception {
        Score local = new Score();
        local.setScoreType(ExampleApplication.LB_TYPE_CLASSIC);
        local.setScore(500L);
        mApp.getPlayer().setScore(local);
        YGUserFlowActivity flow = openFlow(YGUserFlowActivity.class, "nuf_fb");
        YGJSLibrary js = (YGJSLibrary) shadowOf(webView(flow)).getJavascriptInterface("YGJsLib");

        js.contentsFinished("{\"yoink_token\":\"7|fb|abc\",\"yid\":7,\"display_name\":\"Zorro\","
                + "\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"gender\":2,\"birthday\":\"1990-05-04\"}");
        TestHost.waitFor(flow::isFinishing);

        assertEquals("7|fb|abc", mApp.getPreferences().getYoinkToken());
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i ->
                "com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO".equals(i.getAction())
                        && "7|fb|abc".equals(i.getStringExtra("YoinkToken"))));
        assertTrue(sServer.await("leaderboards/add", 1, 10000));
        Map<String, String> submitted = sServer.lastParams("leaderboards/add");
        assertEquals("7|fb|abc", submitted.get("yoink_token"));
        assertTrue(submitted.get("score"), submitted.get("score").contains("\"score\":500"));
        Player saved = mApp.getPreferences().loadPlayer();
        assertEquals(7, saved.getYoinkId());
        assertEquals("Zorro", saved.getNickname());
        assertEquals("Ann", saved.getFirstName());
        assertEquals("Lee", saved.getLastName());
        assertEquals(2, mApp.getPlayer().getGender());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-04"), mApp.getPlayer().getBirthday());
    }

    @Test
    public void facebookRequestSignsInAndAnswersThePageCallback() throws Exception {
        YGUserFlowActivity flow = openFlow(YGUserFlowActivity.class, "nuf_fb");
        WebView web = webView(flow);
        YGJSLibrary js = (YGJSLibrary) shadowOf(web).getJavascriptInterface("YGJsLib");

        js.registerUser("", "", "onRegistered");
        TestHost.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onRegistered('"));

        assertTrue(sServer.lastParams("login/facebook").get("data").contains("\"fbtoken\":\"standin-"));
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.contains("yoink_token") && answer.contains("statusCode\\u0022:200"));
    }
}
