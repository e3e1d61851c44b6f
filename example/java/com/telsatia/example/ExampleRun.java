/*
 * Drives the example app end to end in one test, printing each step as a "run:" line instead of
 * asserting it. The PlatformServer is started once for the class, and its port reaches the app
 * through a system property. The test waits on the app's database tables and on the server's
 * recorded requests, idling the main looper so posted work runs. It then plays the launcher, logo
 * and game-page steps in order, building each activity the app started as it goes.
 */
package com.telsatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.telsatia.lib.R;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.stubs.PlatformServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app in Robolectric against the stand-in platform server, doing the host's
 * part and no more: the app is created, the launcher launched, the logo video reported finished
 * as the media player would, and each activity that the app starts is built from its Intent.
 * Android's data folder (/data/data/<package>), where content packages are installed, is made
 * as the device has it, and what was made is removed at the end. The game page's "Sign up"
 * button is pressed as its script would press it (WebView runs no script here).
 * Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private static PlatformServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new PlatformServer(0);
        sServer.start();
        // ExampleApplication.onCreate reads platform.port with Integer.getInteger, so the property
        // has to be set here, before the test's application is created.
        System.setProperty("platform.port", String.valueOf(sServer.getPort()));
        System.out.println("run: stand-in platform server on port " + sServer.getPort());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void run() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        System.out.println("run: app created: " + app.getAppName() + " (app id " + app.getAppId() + ")");
        // The list of what was made is kept so the finally block removes just those, even when
        // play throws.
        List<File> made = TestHost.makeDataDir("nuf");
        try {
            play(app);
        } finally {
            TestHost.removeMade(made);
        }
    }

    private void play(ExampleApplication app) throws Exception {
        Activity launcher = Robolectric.buildActivity(ExampleLauncherActivity.class).setup().get();
        System.out.println("run: screen shown: " + launcher.getClass().getSimpleName() + " (logo video)");

        SQLiteDatabase db = app.getWritableDatabase();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 seconds until all three tables hold a row; on timeout it
        // goes on, and the printed counts show which table stayed empty.
        while (System.currentTimeMillis() < deadline && (DatabaseUtils.queryNumEntries(db, "app_data") == 0
                || DatabaseUtils.queryNumEntries(db, "feeds") == 0
                || DatabaseUtils.queryNumEntries(db, "leaderboard_scores") == 0)) {
            Thread.sleep(50);
        }
        System.out.println("run: bundled data stored: app_data " + DatabaseUtils.queryNumEntries(db, "app_data")
                + " rows, feeds " + DatabaseUtils.queryNumEntries(db, "feeds")
                + ", leaderboard_scores " + DatabaseUtils.queryNumEntries(db, "leaderboard_scores"));

        sServer.await("app/getConfig", 1, 10000);
        sServer.await("app/play", 1, 10000);
        // Robolectric runs main-looper tasks only when asked; idle runs whatever the app has
        // posted there so far.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("run: app asked the server: " + sServer.getRequests());

        File nufPage = new File("/data/data/" + app.getPackageName() + "/nuf/index.html");
        deadline = System.currentTimeMillis() + 10000;
        // Ends once app_data has a nuf.package row and no nuf.package.status row, or after 10
        // seconds; the looper is idled on each pass so the app's main-thread steps keep moving.
        while (System.currentTimeMillis() < deadline && (DatabaseUtils.queryNumEntries(db, "app_data", "tag='nuf.package'") == 0
                || DatabaseUtils.queryNumEntries(db, "app_data", "tag='nuf.package.status'") > 0)) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("run: sign-up package installed: " + nufPage + " " + nufPage.isFile());

        VideoView logo = (VideoView) launcher.findViewById(R.id.vv_logo);
        // Calls the listener as the media player would at the end of the video, passing a null
        // player.
        shadowOf(logo).getOnCompletionListener().onCompletion(null);
        System.out.println("run: logo video finished");

        // The last screen the app started after the logo is taken as the game screen that holds
        // the page's web view.
        Activity game = showStartedScreens();
        // Fetches the object registered on the game's web view under the name YGJsLib; a screen
        // with no web view, or an interface of another type, makes this line throw.
        YGJSLibrary page = (YGJSLibrary) shadowOf(findWebView(game.getWindow().getDecorView()))
                .getJavascriptInterface("YGJsLib");
        page.showNewUserFlow("nuf");
        System.out.println("run: game page button pressed: Sign up (showNewUserFlow('nuf'))");
        // The flow started by the call is collected only after idle has run what the call posted
        // to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        showStartedScreens();
        System.out.println("run: done");
    }

    /** Builds each activity that the app started, in order; returns the last one. */
    private static Activity showStartedScreens() throws Exception {
        Activity screen = null;
        Intent next;
        // getNextStartedActivity hands out each recorded Intent once and then null, so a later
        // call sees only newer starts; null is returned when nothing was started.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Building from the Intent lets the activity read the extras it was started with.
            screen = Robolectric.buildActivity(cls, next).setup().get();
            System.out.println("run: screen shown: " + cls.getSimpleName());
            WebView web = findWebView(screen.getWindow().getDecorView());
            // A screen without a web view, or whose web view loaded nothing, prints only its name.
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url != null) {
                System.out.println("run: URL loaded: " + url);
                try (InputStream in = new URL(url).openStream()) {
                    String page = new String(in.readAllBytes(), "UTF-8");
                    System.out.println("run: contents served: " + page.substring(0, page.indexOf('\n')));
                }
            }
        }
        return screen;
    }

    /**
     * Depth-first search: the first WebView in child order wins, and null means the tree holds
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
