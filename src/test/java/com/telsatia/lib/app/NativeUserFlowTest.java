/*
 * Drives the native sign-up activity's Facebook path and its close button. Terms of use are asked
 * once and saved to preferences. Sign-in then sends `login/facebook`, stores the returned token
 * and player, and prompts for a nickname that is sent to `user/update`. The `Facebook` class
 * carries a static fail-next switch that persists between tests, so `@After` turns it off.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.android.Facebook;
import com.telsatia.lib.R;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.facebook.FBSession;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGNicknameDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeUserFlowTest extends UserFlowTestBase {

    @After
    public void clearSignInFailure() {
        // Resets the static switch; left on, the next test's sign-in would fail.
        Facebook.setFailNextSignIn(false);
    }

    @Test
    public void facebookSignUpAsksTermsOnceRegistersAndTakesANickname() throws Exception {
        YGNativeUserFlowActivity flow = openFlow(YGNativeUserFlowActivity.class, null);

        flow.findViewById(R.id.btn_login_facebook).performClick();
        // With terms not yet agreed, the first click starts the agreement screen for a result
        // instead of signing in.
        IntentForResult terms = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(UserAgreementActivity.class.getName(), terms.intent.getComponent().getClassName());
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, terms.intent).setup().get();
        // Searches the agreement's view tree for the button whose text is "I Agree".
        Button agree = find(agreement.getWindow().getDecorView(),
                v -> v instanceof Button && "I Agree".contentEquals(((Button) v).getText()));
        agree.performClick();
        assertTrue(mApp.getPreferences().isAgreedOnTOS());
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        assertTrue(shadowOf(agreement).getResultIntent().getBooleanExtra("AgreementStatus", false));

        // Hands the agreement's result back to the flow, which then resumes with sign-in.
        shadowOf(flow).receiveResult(terms.intent, Activity.RESULT_OK, shadowOf(agreement).getResultIntent());
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGNicknameDialog);
        assertTrue(sServer.lastParams("login/facebook").get("data").contains("\"fbtoken\":\"standin-"));
        // The stored token contains "|fb|" and the saved player has a positive id, both taken from
        // the registration answer.
        assertTrue(mApp.getPreferences().getYoinkToken().contains("|fb|"));
        assertTrue(mApp.getPreferences().loadPlayer().getYoinkId() > 0);

        // the nickname rule: 3 characters are refused with the error mark, 4 are taken
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText nickname = prompt.findViewById(R.id.et_nickname);
        nickname.setText("abc");
        prompt.findViewById(R.id.btn_done).performClick();
        // Three characters show the error mark and leave the prompt open; four close it.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.iv_nickname_error).getVisibility());
        assertTrue(prompt.isShowing());
        nickname.setText("Jake");
        prompt.findViewById(R.id.btn_done).performClick();
        assertFalse(prompt.isShowing());

        assertTrue(sServer.await("user/update", 1, 10000));
        TestHost.waitFor(flow::isFinishing);
        // The nickname goes to the server as JSON `display_name` and is saved in the local player.
        assertEquals("{\"display_name\":\"Jake\"}", sServer.lastParams("user/update").get("data"));
        assertEquals("Jake", mApp.getPreferences().loadPlayer().getNickname());
    }

    @Test
    public void laterClickSkipsTermsAndFailedSignInShowsAuthError() throws Exception {
        mApp.getPreferences().setAgreedOnTOS(true);
        YGNativeUserFlowActivity flow = openFlow(YGNativeUserFlowActivity.class, null);
        // Terms are already agreed, so this failure hits the sign-in itself.
        Facebook.setFailNextSignIn(true);

        flow.findViewById(R.id.btn_login_facebook).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog);

        // No activity was started, so the agreement screen was skipped.
        assertNull(shadowOf(flow).getNextStartedActivity());
        ImageView bg = ShadowDialog.getLatestDialog().findViewById(R.id.iv_bg);
        assertEquals(R.drawable.error_popup_bg_auth, shadowOf(bg.getDrawable()).getCreatedFromResId());
        // A failed sign-in sends no registration request.
        assertFalse(sServer.getRequests().contains("login/facebook"));
    }

    @Test
    public void flowClosedDuringSignInDoesNotRegister() throws Exception {
        mApp.getPreferences().setAgreedOnTOS(true);
        // Opened by hand rather than through `openFlow` to keep the controller, which is needed to
        // destroy the activity.
        mLauncher.setUserFlowActivity(YGNativeUserFlowActivity.class);
        mLauncher.openUserFlow(mLauncher, null);
        ActivityController<YGNativeUserFlowActivity> flow = Robolectric.buildActivity(
                YGNativeUserFlowActivity.class, shadowOf(mLauncher).getNextStartedActivity()).setup();
        flow.get().findViewById(R.id.btn_login_facebook).performClick();
        // The flow is destroyed while sign-in is still pending.
        flow.pause().stop().destroy();

        // the sign-in ends after the flow is gone: a listener added after the flow's hears it
        boolean[] ended = new boolean[1];
        FBSession.getInstance().addAuthListener(new YGAuthenticationListener() {
            @Override public void loginSucceeded(String token) { ended[0] = true; }
            @Override public void loginFailed(int status, String message) { ended[0] = true; }
        });
        TestHost.waitFor(() -> ended[0]);
        // Waits only 1000 ms and expects no `login/facebook` request, since the flow that would
        // register is gone.
        assertFalse(sServer.await("login/facebook", 1, 1000));
    }

    @Test
    public void closeAsksToLeaveBackOrNoStaysYesFinishes() {
        YGNativeUserFlowActivity flow = openFlow(YGNativeUserFlowActivity.class, null);

        flow.findViewById(R.id.btn_close).performClick();
        // Back dismisses the leave question; a second close then asks again.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        flow.findViewById(R.id.btn_close).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        // "No" closes the question and keeps the flow open; "yes" finishes it.
        assertFalse(flow.isFinishing());

        flow.findViewById(R.id.btn_close).performClick();
        ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_yes).performClick();
        assertTrue(flow.isFinishing());
    }
}
