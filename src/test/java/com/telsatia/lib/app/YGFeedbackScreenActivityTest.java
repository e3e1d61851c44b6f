/*
 * Opens the feedback screen through GameScreenHost after launch() and tests two things. First, it
 * loads feedback/index.html from a loopback HTTP server on a port that changes between runs, and
 * shows a loading splash until the page's script reports contentsLoaded. Second, the screen's
 * WebViewClient intercepts a mailto link and turns it into a SENDTO mail intent, with the nickname
 * in the subject and the app name in the body.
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

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.widget.YGWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class YGFeedbackScreenActivityTest extends ServerTestBase {

    @Test
    public void showsFeedbackContentsAndMailtoOpensFilledMail() throws Exception {
        YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
        launch();
        // The nickname is set before the screen opens, and the mail subject is formatted from it.
        app.getPlayer().setNickname("Zorro");
        YGFeedbackScreenActivity feedback = open(YGFeedbackScreenActivity.class);
        YGWebView web = webView(feedback);

        assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/feedback/index\\.html"));
        Dialog splash = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_in_progress_load_game),
                ((TextView) splash.findViewById(R.id.tv_message)).getText().toString());
        jsLib(feedback).contentsLoaded();
        // The splash is only seen closed after the main looper has run the work that
        // contentsLoaded queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());

        // A true return means the WebView does not load the mailto link itself; the screen starts
        // the mail intent instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:feedback@example.com"));
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals(String.format(app.getString(R.string.feedback_subject), "Zorro"),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(app.getAppName()));
    }
}
