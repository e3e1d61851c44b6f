/*
 * Tests the service that fetches the newest notifications from the test server and posts one
 * system notification for each new item. setUp loads the notification list into the server and
 * captures the start intent the launcher activity sends, so every run starts the service the way
 * the app does. runService delivers one start command, waits for the expected total number of
 * requests, then waits for the service to stop itself. Tap intents are read from each
 * notification's pending intent, and the stored latest time decides which items a later run skips.
 */
package com.telsatia.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.telsatia.example.ExampleLauncherActivity;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.app.YGApplication;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class YGNotificationServiceTest extends ServerTestBase {

    /**
     * Path under which the server records the service's fetches; await counts requests to it.
     */
    private static final String LATEST = "notifications/latest";

    private YGApplication mApp;
    private ShadowNotificationManager mNotifications;
    private Intent mLaunch;

    @Before
    public void setUp() throws Exception {
        // The path is relative, so it resolves against the working directory the tests run in.
        sServer.setData("notifications.json",
                new String(Files.readAllBytes(Paths.get("stubs/server/data/notifications.json")), "UTF-8"));
        mApp = (YGApplication) RuntimeEnvironment.getApplication();
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // the launcher starts the service by its Launch action
        Robolectric.buildActivity(ExampleLauncherActivity.class).create();
        // Captured once per test and reused by every run, so each run starts the service with the
        // launcher's action.
        mLaunch = shadowOf(mApp).getNextStartedService();
    }

    private void runService(int requests) throws Exception {
        // startCommand(0, 1) delivers the launch intent with flags 0 and start id 1.
        YGNotificationService service =
                Robolectric.buildService(YGNotificationService.class, mLaunch).create().startCommand(0, 1).get();
        // The request count covers the whole test, so the second run waits for a total of 2.
        assertTrue(sServer.await(LATEST, requests, 10000));
        // The service stops itself after posting, so once it has stopped, every notification of
        // this run has been posted.
        TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private static Intent tap(Notification n) {
        // The intent wrapped by the notification's content pending intent, which is what a tap
        // would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void newNotificationsArePostedOnceWithTheirTapIntents() throws Exception {
        runService(1);
        // Notification ids are the item ids from the JSON, so getNotification(1) is item 1.
        assertEquals(2, mNotifications.size());
        Notification app = mNotifications.getNotification(1);
        assertEquals("Welcome back", shadowOf(app).getContentText());
        assertEquals("com.telsatia.example.MainActivity", tap(app).getComponent().getClassName());
        Notification market = mNotifications.getNotification(2);
        assertEquals("A new game is out", shadowOf(market).getContentText());
        assertEquals(Intent.ACTION_VIEW, tap(market).getAction());
        assertEquals("market://details?id=com.telsatia.other", tap(market).getDataString());
        // The latest seen time is kept in milliseconds: create_time 1300000200 s times 1000 gives
        // 1300000200000.
        assertEquals(1300000200000L, mApp.getPreferences().getLatestNotificationTime());

        // the next run posts only what is newer than the last one seen
        sServer.setData("notifications.json", "[{\"id\":2,\"create_time\":1300000200,\"message\":\"A new game is out\"},"
                + "{\"id\":3,\"create_time\":1300000300,\"message\":\"News\",\"action_type\":\"open_url\","
                + "\"url\":\"http://127.0.0.1/news\"}]");
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Item 2's create_time equals the stored latest time and it is not posted again, so only
        // strictly newer items get through; cancelAll made the count cover this run alone.
        runService(2);
        assertEquals(1, mNotifications.size());
        Notification url = mNotifications.getNotification(3);
        assertEquals("News", shadowOf(url).getContentText());
        assertEquals("http://127.0.0.1/news", tap(url).getDataString());
        // Item 3's 1300000300 s becomes 1300000300000 ms.
        assertEquals(1300000300000L, mApp.getPreferences().getLatestNotificationTime());
    }

    @Test
    public void linkNotificationsWithoutTheirLinkArePostedWithoutATapIntent() throws Exception {
        // Item 6 has a market entry with empty data and item 7 has no url, so neither has a target
        // to open.
        sServer.setData("notifications.json", "[{\"id\":6,\"create_time\":1300000600,\"message\":\"Sale\","
                + "\"action_type\":\"open_market\",\"markets\":[{\"market_type\":\"google\",\"data\":{}}]},"
                + "{\"id\":7,\"create_time\":1300000700,\"message\":\"News\",\"action_type\":\"open_url\"}]");
        runService(1);
        assertEquals("Sale", shadowOf(mNotifications.getNotification(6)).getContentText());
        // Without a target, the notification is still posted, but its content intent is null.
        assertNull(mNotifications.getNotification(6).contentIntent);
        assertEquals("News", shadowOf(mNotifications.getNotification(7)).getContentText());
        assertNull(mNotifications.getNotification(7).contentIntent);
    }

    @Test
    public void tappedNotificationOpensTheAppWhichClearsIt() throws Exception {
        sServer.setData("notifications.json", "[{\"id\":5,\"type\":2,\"create_time\":1300000500,\"message\":\"Hi\","
                + "\"action_type\":\"open_app\",\"app_package\":\"com.telsatia.example\","
                + "\"app_activity\":\".ExampleLauncherActivity\"}]");
        runService(1);
        Intent tap = tap(mNotifications.getNotification(5));

        // Starting the launcher with the tap intent makes the app cancel notification 5 and log a
        // notification.click whose value is the item id.
        Robolectric.buildActivity(ExampleLauncherActivity.class, tap).create().start();
        assertNull(mNotifications.getNotification(5));
        // The click log is written off the test thread, so the table is polled.
        TestHost.waitFor(() -> DatabaseUtils.queryNumEntries(mApp.getWritableDatabase(), "app_log",
                "tag='notification.click' AND value='5'") == 1);
    }
}
