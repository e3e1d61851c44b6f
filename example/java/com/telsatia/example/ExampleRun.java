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
import com.telsatia.stubs.PlatformServer;

import java.io.InputStream;
import java.net.URL;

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
 * Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private static PlatformServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new PlatformServer(0);
        sServer.start();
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

        Activity launcher = Robolectric.buildActivity(ExampleLauncherActivity.class).setup().get();
        System.out.println("run: screen shown: " + launcher.getClass().getSimpleName() + " (logo video)");

        SQLiteDatabase db = app.getWritableDatabase();
        long deadline = System.currentTimeMillis() + 10000;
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
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("run: app asked the server: " + sServer.getRequests());

        VideoView logo = (VideoView) launcher.findViewById(R.id.vv_logo);
        shadowOf(logo).getOnCompletionListener().onCompletion(null);
        System.out.println("run: logo video finished");

        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(cls, next).setup().get();
            System.out.println("run: screen shown: " + cls.getSimpleName());
            WebView web = findWebView(screen.getWindow().getDecorView());
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url != null) {
                System.out.println("run: URL loaded: " + url);
                try (InputStream in = new URL(url).openStream()) {
                    String page = new String(in.readAllBytes(), "UTF-8");
                    System.out.println("run: contents served: " + page.substring(0, page.indexOf('\n')));
                }
            }
        }
        System.out.println("run: done");
    }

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
