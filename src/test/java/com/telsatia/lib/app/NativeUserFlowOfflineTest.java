/*
 * Checks that a nickname entered while no network is active never reaches the server, and that the
 * resulting error dialog's button finishes the sign-up flow. Terms are marked agreed first, so the
 * Facebook button leads straight to sign-in and the nickname prompt.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.telsatia.lib.R;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGNicknameDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Apart from NativeUserFlowTest: its own server, where the stand-in Facebook user has no nickname yet. */
@RunWith(RobolectricTestRunner.class)
public class NativeUserFlowOfflineTest extends UserFlowTestBase {

    @Test
    public void nicknameUpdateWithoutNetworkShowsConnectionErrorThatFinishes() throws Exception {
        mApp.getPreferences().setAgreedOnTOS(true);
        YGNativeUserFlowActivity flow = openFlow(YGNativeUserFlowActivity.class, null);
        flow.findViewById(R.id.btn_login_facebook).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGNicknameDialog);

        // 1001 is the client's own status: the dispatcher finds no active network
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes away only after the prompt is up, so sign-in already succeeded and only
        // the nickname update meets no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.et_nickname)).setText("Jake");
        prompt.findViewById(R.id.btn_done).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog);

        // No `user/update` request was recorded, so the update was stopped before any request went
        // out.
        assertFalse(sServer.getRequests().contains("user/update"));
        // The flow stays open until the error dialog is dismissed.
        assertFalse(flow.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        TestHost.waitFor(flow::isFinishing);
    }
}
