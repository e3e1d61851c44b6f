package com.telsatia.lib.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.telsatia.example.ExampleLauncherActivity;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.widget.YGWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the web screens: the launcher first, then a screen built from its Intent. */
public final class GameScreenHost {

    private GameScreenHost() {}

    /** Builds the launcher and waits (main looper left alone) until the bundled config is stored. */
    public static ExampleLauncherActivity launch() throws InterruptedException {
        ExampleLauncherActivity launcher = Robolectric.buildActivity(ExampleLauncherActivity.class).setup().get();
        Preferences prefs = ((YGApplication) RuntimeEnvironment.getApplication()).getPreferences();
        long deadline = System.currentTimeMillis() + 10000;
        // This only sleeps, because the bundled config is stored without the main looper being
        // idled.
        while (prefs.getAppConfigVersion() < 1) {
            assertTrue("bundled config not stored", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return launcher;
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    public static YGWebView webView(Activity screen) {
        // The web view must be the first child of the content view, or this cast fails.
        return (YGWebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The library the web view registered as YGJsLib: what the page's script calls. */
    public static YGJSLibrary jsLib(Activity screen) {
        return (YGJSLibrary) shadowOf(webView(screen)).getJavascriptInterface("YGJsLib");
    }

    /** Waits for the page's callback "javascript:name('...')" and returns its argument, unescaped. */
    public static String callback(Activity screen, String name) throws InterruptedException {
        String prefix = "javascript:" + name + "('";
        String[] url = new String[1];
        // The URL is captured in an array because the lambda cannot assign a local variable.
        TestHost.waitFor(() -> (url[0] = shadowOf(webView(screen)).getLastLoadedUrl()) != null
                && url[0].startsWith(prefix));
        // Drops the two trailing characters "')" that close the call.
        String arg = url[0].substring(prefix.length(), url[0].length() - 2);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < arg.length(); i++) {
            if (arg.startsWith("\\u", i)) {
                out.append((char) Integer.parseInt(arg.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                out.append(arg.charAt(i));
            }
        }
        return out.toString();
    }
}
