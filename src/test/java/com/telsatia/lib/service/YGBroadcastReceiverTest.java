/*
 * Exercises the receiver that trades player info between apps by broadcast. A request-player-info
 * broadcast from another app id is answered with an update-player-info broadcast carrying this
 * app's token, ids, nickname and device id. An update from another app fills in what this app
 * lacks and saves the player. Each broadcast goes through the application, and the main looper is
 * idled so receivers run before the assertions. The remaining tests check the receiver's signature
 * permission and that boot completion starts the notification service.
 */
package com.telsatia.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YGBroadcastReceiverTest {

    private YGApplication mApp;
    private Preferences mPrefs;

    @Before
    public void setUp() {
        mApp = (YGApplication) RuntimeEnvironment.getApplication();
        mPrefs = mApp.getPreferences();
    }

    /**
     * Sends action with the sender's app id and extras given as alternating key/value pairs; every
     * value must be an Integer or a String, since anything else is cast to String.
     */
    private void broadcast(String action, int appId, Object... extras) {
        Intent intent = new Intent(action);
        intent.putExtra(YGApplication.INFO_APP_ID, appId);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        mApp.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so idling it delivers the broadcast before
        // the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every update-player-info broadcast sent so far, in order; these are the answers to
     * requests.
     */
    private List<Intent> answers() {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents())
            if (YGApplication.ACTION_UPDATE_PLAYER_INFO.equals(i.getAction())) found.add(i);
        return found;
    }

    @Test
    public void requestFromAnotherAppIsAnsweredWithThePlayerInfo() {
        // the app's own request (sent at its start, as it has no token) is not answered
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answers().size());

        // The number before the first "|" in a token is read as the player's id, as the update
        // test shows.
        mPrefs.setYoinkToken("7|fb|abc");
        mPrefs.setDeviceId("device-1");
        mApp.getPlayer().setYoinkId(7);
        mApp.getPlayer().setNickname("Zorro");
        // App id 2 is not this app's id 1, so the request counts as coming from another app and
        // gets an answer.
        broadcast(YGApplication.ACTION_REQUEST_PLAYER_INFO, 2);

        Intent info = answers().get(0);
        // The answer carries this app's own id, 1, as its sender.
        assertEquals(1, info.getIntExtra(YGApplication.INFO_APP_ID, 0));
        assertEquals("7|fb|abc", info.getStringExtra(YGApplication.INFO_YOINK_TOKEN));
        assertEquals(7, info.getIntExtra(YGApplication.INFO_YOINK_ID, 0));
        assertEquals("Zorro", info.getStringExtra(YGApplication.INFO_NICKNAME));
        assertEquals("device-1", info.getStringExtra(YGApplication.INFO_DEVICE_ID));

        mApp.getPlayer().setNickname("Bob");   // shorter than 4: not shared
        broadcast(YGApplication.ACTION_REQUEST_PLAYER_INFO, 2);
        assertFalse(answers().get(1).hasExtra(YGApplication.INFO_NICKNAME));
    }

    @Test
    public void updateFromAnotherAppFillsTheMissingInfoAndSavesThePlayer() {
        Object[] info = { YGApplication.INFO_YOINK_TOKEN, "12|em|xyz", YGApplication.INFO_NICKNAME, "Player12",
                YGApplication.INFO_DEVICE_ID, "device-2" };
        broadcast(YGApplication.ACTION_UPDATE_PLAYER_INFO, 1, info);   // this app's own: ignored
        // Nothing is stored, because the sender's id equals this app's id.
        assertNull(mPrefs.getYoinkToken());
        assertNull(mPrefs.getDeviceId());

        // With no local token or device id yet, both are taken from another app's update.
        broadcast(YGApplication.ACTION_UPDATE_PLAYER_INFO, 2, info);
        assertEquals("12|em|xyz", mPrefs.getYoinkToken());
        assertEquals("device-2", mPrefs.getDeviceId());
        Player saved = mPrefs.loadPlayer();
        assertEquals(12, saved.getYoinkId());   // from the token's "<yid>|"
        assertEquals("Player12", saved.getNickname());

        // token and device id are kept, the id extra is taken, a 17-character nickname is not
        broadcast(YGApplication.ACTION_UPDATE_PLAYER_INFO, 3, YGApplication.INFO_YOINK_TOKEN, "13|fb|q",
                YGApplication.INFO_YOINK_ID, 13, YGApplication.INFO_NICKNAME, "ABCDEFGHIJKLMNOPQ",
                YGApplication.INFO_DEVICE_ID, "device-3");
        assertEquals("12|em|xyz", mPrefs.getYoinkToken());
        assertEquals("device-2", mPrefs.getDeviceId());
        // The id extra 13 replaces the 12 that came from the first token.
        assertEquals(13, mPrefs.loadPlayer().getYoinkId());
        assertEquals("Player12", mPrefs.loadPlayer().getNickname());
    }

    @Test
    public void appWithoutThePermissionNeitherGetsNorGivesPlayerInfo() throws Exception {
        // Installs a second package that does not hold the player-info permission and registers a
        // receiver in it for answers.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(other);
        Context otherApp = mApp.createPackageContext(other.packageName, 0);
        List<Intent> got = new ArrayList<>();
        // The receiver is registered as exported, so only the permission can keep the answer from
        // reaching it.
        otherApp.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, new IntentFilter(YGApplication.ACTION_UPDATE_PLAYER_INFO), Context.RECEIVER_EXPORTED);

        mPrefs.setYoinkToken("7|fb|abc");
        broadcast(YGApplication.ACTION_REQUEST_PLAYER_INFO, 2);
        assertEquals(1, answers().size());
        // The answer was sent, yet the package without the permission never received it.
        assertEquals(0, got.size());

        // its updates are kept out by the receiver's signature permission (not checked by this host)
        PackageManager pm = mApp.getPackageManager();
        // The manifest guards the receiver with PERMISSION_PLAYER_INFO.
        assertEquals(YGBroadcastReceiver.PERMISSION_PLAYER_INFO,
                pm.getReceiverInfo(new ComponentName(mApp, YGBroadcastReceiver.class), 0).permission);
        // With signature protection, only apps signed with the same certificate can be granted the
        // permission.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                pm.getPermissionInfo(YGBroadcastReceiver.PERMISSION_PLAYER_INFO, 0).protectionLevel);
    }

    @Test
    public void bootStartsTheNotificationService() {
        // Robolectric delivers the boot broadcast to the receivers declared in the manifest.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The started intent is resolved through the package manager, so the check holds whether
        // it names the class directly or only an action.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(YGNotificationService.class.getName(),
                mApp.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }
}
