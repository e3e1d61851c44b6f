package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGNicknameDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebUserFlowTest extends UserFlowTestBase {

    private static final String INSTALLED = "/data/data/com.telsatia.lib/nuf/index.html";
    private static List<File> sMade;

    @BeforeClass
    public static void makeDataDir() {
        sMade = TestHost.makeDataDir("nuf");
    }

    @AfterClass
    public static void removeDataDir() {
        TestHost.removeMade(sMade);
    }

    @Before
    public void waitForInstalledFlow() throws Exception {
        // the launcher downloads the config's nuf package; installed, its status row goes
        TestHost.waitFor(() -> rows("tag='nuf.package'") == 1 && rows("tag='nuf.package.status'") == 0);
        sServer.clearRequests();   // what this test asks, not the tests before it
    }

    private long rows(String where) {
        return DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "app_data", where);
    }

    private static WebView webView(YGUserFlowActivity flow) {
        return find(flow.getWindow().getDecorView(), v -> v instanceof WebView);
    }

    @Test
    public void exampleFlowLoadsItsInstalledPackage() throws Exception {
        YGUserFlowActivity flow = openFlow(YGUserFlowActivity.class, "nuf");

        assertEquals("file://" + INSTALLED, shadowOf(webView(flow)).getLastLoadedUrl());
        assertEquals(new String(Files.readAllBytes(new File("stubs/server/data/files/packages/nuf/index.html").toPath())),
                new String(Files.readAllBytes(new File(INSTALLED).toPath())));
    }

    @Test
    public void contentsWithUrlSchemeLoad() {
        String[][] rows = {{"nuf_fb.root", sServer.getBaseUrl() + "/nuf"}, {"nuf_fb.start_page", "index.html"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("tag", row[0]);
            values.put("value", row[1]);
            mApp.getWritableDatabase().insert("app_data", null, values);
        }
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
        YGUserFlowActivity flow = openFlow(YGUserFlowActivity.class, "nuf");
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
    public void userInfoWithoutNicknameKeepsTheFlowUntilThePromptIsAnswered() throws Exception {
        YGUserFlowActivity flow = openFlow(YGUserFlowActivity.class, "nuf");
        YGJSLibrary js = (YGJSLibrary) shadowOf(webView(flow)).getJavascriptInterface("YGJsLib");

        js.contentsFinished("{\"yoink_token\":\"8|em|abc\",\"yid\":8}");
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGNicknameDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertFalse(flow.isFinishing());

        ((EditText) prompt.findViewById(R.id.et_nickname)).setText("Zorro");
        prompt.findViewById(R.id.btn_done).performClick();
        TestHost.waitFor(flow::isFinishing);
        assertEquals("Zorro", new JSONObject(sServer.lastParams("user/update").get("data")).getString("display_name"));
    }

    @Test
    public void facebookRequestSignsInAndAnswersThePageCallback() throws Exception {
        YGUserFlowActivity flow = openFlow(YGUserFlowActivity.class, "nuf");
        WebView web = webView(flow);
        YGJSLibrary js = (YGJSLibrary) shadowOf(web).getJavascriptInterface("YGJsLib");

        js.registerUser("", "", "onRegistered");
        TestHost.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onRegistered('"));

        assertTrue(sServer.lastParams("login/facebook").get("data").contains("\"fbtoken\":\"standin-"));
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.contains("yoink_token") && answer.contains("statusCode\\u0022:200"));
    }
}
