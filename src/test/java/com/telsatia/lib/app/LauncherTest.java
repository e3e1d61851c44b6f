/*
 * Exercises the launcher's start-up jobs through the example launcher and the PlatformServer:
 * bundled data on a first launch, the logo video, newer configs and their packages, the runtime
 * check and download, the review prompt, the about dialog and a notification launch. Launchers are
 * built through track, so each controller is destroyed in @After. A test needing the device's data
 * folder makes it with makeDataDir, and removeDataDir deletes it. Before each test the server
 * answers with a version-1 config with no contents or files; tests wanting a change set their own
 * before building the next launcher.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.telsatia.example.ExampleLauncherActivity;
import com.telsatia.lib.R;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.stubs.PlatformServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's jobs, run from the example app's launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ServerTestBase {

    /** The app's choice of an AIR game screen: the example launcher, needing the AIR runtime. */
    public static class AirLauncher extends ExampleLauncherActivity {
        /**
         * Only this override differs from the example launcher, and it makes the launcher check
         * for the runtime before going on to the game.
         */
        @Override public boolean isAIRRequired() { return true; }
    }

    /**
     * Version 2 with one content, game; the {base} in its package is served back as the server's
     * base URL, so game.package becomes getBaseUrl() + "/packages/game.zip".
     */
    private static final String CONFIG_V2 = "{\"version\":2,\"contents\":[{\"name\":\"game\",\"root\":\"game\","
            + "\"start_page\":\"index.html\",\"package\":\"{base}/packages/game.zip\"}],\"files\":[]}";
    private static final String DATA_DIR = "/data/data/com.telsatia.lib";

    private final List<File> made = new ArrayList<>();
    /**
     * Static because the static helpers track and firstLaunch fill it; destroyLaunchers empties it
     * after each test, while made belongs to the test instance.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void serveSameConfig() {
        sServer.setData("app_config.json", "{\"version\":1,\"contents\":[],\"files\":[]}");
    }

    @After
    public void destroyLaunchers() {
        // a destroyed launcher drops its late server answers, which would land in the next test
        for (ActivityController<?> c : launched) {
            // Pause, stop and destroy, the reverse of the order in which setup brought each
            // launcher up.
            c.pause().stop().destroy();
        }
        launched.clear();
    }

    @After
    public void removeDataDir() {
        TestHost.removeMade(made);
    }

    @Test
    public void firstLaunchStoresBundledDataPlaysLogoThenStartsGame() throws Exception {
        // firstLaunch has already waited for the bundled rows, so the values read next come from
        // the bundled data alone.
        YGBaseActivity first = firstLaunch(ExampleLauncherActivity.class).get();
        assertEquals("bundled_assets/game", value("game.root"));
        assertEquals(1, DatabaseUtils.queryNumEntries(app().getWritableDatabase(), "leaderboard_scores",
                "leaderboard_type=2 and yoink_id=101 and nick_name='Ace' and score=40 and global_rank=1"));
        assertEquals(1, DatabaseUtils.queryNumEntries(app().getWritableDatabase(), "feeds",
                "feed_id=1 and message='Welcome to the Example Game'"));
        VideoView logo = first.findViewById(R.id.vv_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The video URI ends in the resource id of R.raw.nom_logo, which is how the logo is found
        // to be the one playing.
        assertTrue(shadowOf(logo).getVideoURIString().endsWith("/" + R.raw.nom_logo));
        String device = app().getDeviceId_2();
        // The app/play report carries the device id inside the JSON of its data parameter, so the
        // match is on the text "deviceid":"<id>".
        TestHost.waitFor(() -> sServer.paramsOf("app/play").stream()
                .anyMatch(p -> p.get("data").contains("\"deviceid\":\"" + device + "\"")));

        // a video that fails still leads on to the game, and the logo plays again next time
        assertNull(shadowOf(app()).getNextStartedActivity());
        // No activity was started while the logo ran; an error callback, like completion, starts
        // YGGameActivity.
        shadowOf(logo).getOnErrorListener().onError(null, 1, 0);
        assertStarted(YGGameActivity.class);

        // The failed play does not count as played through, so the second launcher shows the logo
        // again; its completion starts the game and hides the logo, and the third launcher skips
        // it.
        YGBaseActivity second = track(Robolectric.buildActivity(ExampleLauncherActivity.class)).setup().get();
        logo = second.findViewById(R.id.vv_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(logo).getOnCompletionListener().onCompletion(null);
        assertStarted(YGGameActivity.class);
        assertEquals(View.GONE, logo.getVisibility());

        // once played through, the next start goes straight on
        YGBaseActivity third = track(Robolectric.buildActivity(ExampleLauncherActivity.class)).setup().get();
        assertEquals(View.GONE, third.findViewById(R.id.vv_logo).getVisibility());
        assertStarted(YGGameActivity.class);
    }

    @Test
    public void newerServerConfigReplacesContentsAndInstallsItsPackage() throws Exception {
        firstLaunch(ExampleLauncherActivity.class);
        File dataDir = makeDataDir();
        sServer.setData("app_config.json", CONFIG_V2);
        track(Robolectric.buildActivity(ExampleLauncherActivity.class)).setup();

        File page = new File(dataDir, "game/index.html");
        // The install is over once the page from the package exists and three app_data rows have
        // tags starting with "game.".
        TestHost.waitFor(() -> page.isFile() && rows("tag like 'game.%'") == 3);
        assertEquals("game", value("game.root"));
        assertEquals(sServer.getBaseUrl() + "/packages/game.zip", value("game.package"));
        // feedback is not named in the new config, so its bundled row is kept; only the content
        // the config names is changed.
        assertEquals("bundled_assets/feedback", value("feedback.root"));
        assertEquals(2, app().getPreferences().getAppConfigVersion());
        // The unpacked page matches the server's file byte for byte, and no file with the ygpkg
        // prefix is left in the cache folder after the install.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/packages/game/index.html").toPath()),
                Files.readAllBytes(page.toPath()));
        assertEquals(0, app().getCacheDir().list((d, n) -> n.startsWith("ygpkg")).length);
    }

    @Test
    public void failedPackageKeepsOldRowsAndOlderConfigOnlyRetriesIt() throws Exception {
        firstLaunch(ExampleLauncherActivity.class);
        File dataDir = makeDataDir();
        sServer.setData("app_config.json", CONFIG_V2);
        sServer.refuseNext("/packages/game.zip", PlatformServer.ERR_NOT_FOUND);
        track(Robolectric.buildActivity(ExampleLauncherActivity.class)).setup();

        // With the download refused, the new root is written anyway, the old one is kept under
        // game.root.save, and game.package.status reads "0".
        TestHost.waitFor(() -> sServer.getRequests().contains("/packages/game.zip") && "0".equals(value("game.package.status")));
        assertEquals("bundled_assets/game", value("game.root.save"));
        assertEquals("game", value("game.root"));

        // an older config changes no row, but the package still missing is fetched again
        sServer.setData("app_config.json", "{\"version\":1,\"contents\":[{\"name\":\"game\",\"root\":\"old\","
                + "\"package\":\"{base}/packages/old.zip\"}],\"files\":[]}");
        // The version-1 config is older than the stored 2, so game.root and the stored version
        // stay as they were, yet the unfinished package of the stored config is fetched and
        // unpacked; old.zip is never requested.
        track(Robolectric.buildActivity(ExampleLauncherActivity.class)).setup();
        File page = new File(dataDir, "game/index.html");
        TestHost.waitFor(() -> page.isFile() && rows("tag like 'game.%'") == 3);
        assertEquals("game", value("game.root"));
        assertEquals(2, app().getPreferences().getAppConfigVersion());
        assertFalse(sServer.getRequests().contains("/packages/old.zip"));
    }

    @Test
    public void missingAirRuntimeIsDownloadedAndInstalledAfterAFailedTry() throws Exception {
        firstLaunch(AirLauncher.class);
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        sServer.setData("app_config.json", "{\"version\":2,\"contents\":[{\"name\":\"game\",\"root\":\"bundled_assets/game\"}],"
                + "\"files\":[{\"name\":\"air_runtime\",\"package\":\"{base}/files/air_runtime.apk\"}]}");
        byte[] apk = {1, 2, 3};
        sServer.putFile("/files/air_runtime.apk", apk);
        // The three bytes are served only after this one refusal, so the launcher built next fails
        // its download and the one after it gets them.
        sServer.refuseNext("/files/air_runtime.apk", PlatformServer.ERR_NOT_FOUND);
        YGBaseActivity launcher = track(Robolectric.buildActivity(AirLauncher.class)).setup().get();
        // Waits until the files entry of the new config is stored as the air_runtime.package row,
        // with {base} resolved.
        TestHost.waitFor(() -> (sServer.getBaseUrl() + "/files/air_runtime.apk").equals(value("air_runtime.package")));

        // the first download fails: the error dialog
        shadowOf((VideoView) launcher.findViewById(R.id.vv_logo)).getOnCompletionListener().onCompletion(null);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getText(R.string.download_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // the next start fetches it and hands it to the package installer
        track(Robolectric.buildActivity(AirLauncher.class)).setup();
        Intent[] started = new Intent[1];
        TestHost.waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertEquals(0, started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);   // its result comes back
        // The apk written to local storage has the served bytes, and its path is kept as the
        // AIRLocalCache preference.
        assertArrayEquals(apk, Files.readAllBytes(new File(started[0].getData().getPath()).toPath()));
        assertEquals(started[0].getData().getPath(), app().getPreferences().getAIRLocalCache());
    }

    @Test
    public void airRuntimeMissingPromptsAndInstalledGoesToGame() throws Exception {
        // Without the runtime installed, the logo's completion shows the install prompt instead of
        // starting the game; its yes button opens the runtime's market page and finishes the
        // launcher.
        YGBaseActivity launcher = firstLaunch(AirLauncher.class).get();
        shadowOf((VideoView) launcher.findViewById(R.id.vv_logo)).getOnCompletionListener().onCompletion(null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        for (int text : new int[] {R.string.air_dlg_title, R.string.air_dlg_text_install}) {
            // UserFlowTestBase.find is given the dialog's decor view and a test matching a
            // TextView whose text equals the string; a non-null result counts as found.
            assertTrue(UserFlowTestBase.find(prompt.getWindow().getDecorView(), v -> v instanceof TextView
                    && app().getString(text).contentEquals(((TextView) v).getText())) != null);
        }
        prompt.findViewById(R.id.btn_yes).performClick();
        assertEquals("market://details?id=com.adobe.air", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(launcher.isFinishing());

        PackageInfo air = new PackageInfo();
        air.packageName = "com.adobe.air";
        air.versionName = "3.1";
        shadowOf(app().getPackageManager()).installPackage(air);
        // With version 3.1 installed, the next launcher starts YGGameActivity directly.
        track(Robolectric.buildActivity(AirLauncher.class)).setup();
        assertStarted(YGGameActivity.class);
        // 2.10 is tried because, compared as plain text, it sorts before 2.6;
        // isAIRRuntimeInstalled still returns 0 for it.
        air.versionName = "2.10";   // above the minimum 2.6
        shadowOf(app().getPackageManager()).installPackage(air);
        assertEquals(0, launcher.isAIRRuntimeInstalled());
    }

    @Test
    public void reviewPromptComesEveryFourthCallUntilAnswered() throws Exception {
        YGBaseActivity launcher = track(Robolectric.buildActivity(ExampleLauncherActivity.class)).setup().get();
        // The prompt shows on the fourth call. btn_later restarts the count, giving 4 again.
        // btn_yes opens this app's market page, after which 12 calls show nothing and the helper
        // returns -1.
        assertEquals(4, promptsUntilShown(launcher));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_later).performClick();
        assertEquals(4, promptsUntilShown(launcher));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals("market://details?id=" + app().getPackageName(),
                shadowOf(app()).getNextStartedActivity().getDataString());
        assertEquals(-1, promptsUntilShown(launcher));
    }

    @Test
    public void aboutShowsNameWithVersionAndCopyright() throws Exception {
        YGBaseActivity launcher = track(Robolectric.buildActivity(ExampleLauncherActivity.class)).setup().get();
        app().showAbout(launcher);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Example Game Ver.1.0", shadowOf(about).getTitle().toString());
        assertEquals(app().getString(R.string.app_copyright), shadowOf(about).getMessage().toString());
    }

    @Test
    public void launchFromNotificationCancelsItAndLogsTheClick() throws Exception {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(7, new Notification.Builder(app(), "c").setSmallIcon(android.R.drawable.stat_notify_more).build());
        Intent tap = new Intent(app(), ExampleLauncherActivity.class).putExtra("NotificationId", 7);
        // The NotificationId extra names the notification posted with id 7; after setup none is
        // left in the manager, and one app_log row with tag notification.click and value 7 is
        // written in the background.
        track(Robolectric.buildActivity(ExampleLauncherActivity.class, tap)).setup();
        assertEquals(0, shadowOf(nm).size());
        TestHost.waitFor(() -> DatabaseUtils.queryNumEntries(app().getWritableDatabase(), "app_log",
                "tag='notification.click' and value='7'") == 1);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static <T extends android.app.Activity> ActivityController<T> track(ActivityController<T> c) {
        launched.add(c);
        return c;
    }

    private static YGApplication app() {
        return (YGApplication) RuntimeEnvironment.getApplication();
    }

    /** The first launch, its server config refused, so the bundled data is all there is. */
    private static <T extends YGBaseActivity> ActivityController<T> firstLaunch(Class<T> cls) throws Exception {
        // Refusing app/getConfig leaves the bundled config as the only one; the wait ends when
        // feedback.root, two feeds and three leaderboard scores are stored, the counts the bundled
        // data gives.
        sServer.refuseNext("app/getConfig", PlatformServer.ERR_NOT_FOUND);
        ActivityController<T> launcher = track(Robolectric.buildActivity(cls)).setup();
        TestHost.waitFor(() -> rows("tag='feedback.root'") == 1
                && DatabaseUtils.queryNumEntries(app().getWritableDatabase(), "feeds") == 2
                && DatabaseUtils.queryNumEntries(app().getWritableDatabase(), "leaderboard_scores") == 3);
        return launcher;
    }

    private static long rows(String where) {
        return DatabaseUtils.queryNumEntries(app().getWritableDatabase(), "app_data", where);
    }

    private static String value(String tag) {
        // Rows are ordered newest first by modifieded_time and only the first is read; a tag with
        // no row gives null.
        try (Cursor cur = app().getWritableDatabase().query("app_data", new String[] {"value"}, "tag=?",
                new String[] {tag}, null, null, "modifieded_time DESC")) {
            return cur.moveToFirst() ? cur.getString(0) : null;
        }
    }

    private static void assertStarted(Class<?> cls) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        // A null next activity is compared as a null name, so an activity that never started fails
        // the assertion instead of throwing.
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** Calls promptAppReview until a dialog shows (the count of calls), or -1 after 12 calls. */
    private static int promptsUntilShown(YGBaseActivity launcher) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 1; i <= 12; i++) {
            // The main looper is idled before each call so that whatever the previous call posted
            // has run before the latest dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            launcher.promptAppReview(launcher);
            Dialog shown = ShadowDialog.getLatestDialog();
            // Only a new dialog that is showing counts; comparing with the dialog from before the
            // calls keeps an earlier prompt from counting again.
            if (shown != before && shown.isShowing()) {
                return i;
            }
        }
        return -1;
    }

    /** Android's data folder, made as the device has it; what this makes goes in @After. */
    private File makeDataDir() {
        // TestHost.makeDataDir lists each folder it created plus the game folder, and
        // removeDataDir removes them after the test.
        made.addAll(TestHost.makeDataDir("game"));
        return new File(DATA_DIR);
    }
}
