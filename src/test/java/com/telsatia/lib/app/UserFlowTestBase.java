package com.telsatia.lib.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;

import com.telsatia.example.ExampleApplication;
import com.telsatia.example.ExampleLauncherActivity;
import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The sign-up flows' host: the stand-in server, the example launcher, and the flow it opens. */
public abstract class UserFlowTestBase extends ServerTestBase {

    protected ExampleApplication mApp;
    protected YGBaseActivity mLauncher;

    @BeforeClass
    public static void serveFlowContents() {
        // the flows' contents: one on a server, one local (its package never installed)
        sServer.setData("app_config.json", "{\"version\":2,\"contents\":["
                + "{\"name\":\"nuf_fb\",\"root\":\"{base}/nuf\",\"start_page\":\"index.html\"},"
                + "{\"name\":\"nuf_prompt\",\"root\":\"nuf_prompt\",\"start_page\":\"index.html\"}]}");
    }

    @Before
    public void openLauncher() throws Exception {
        mApp = (ExampleApplication) RuntimeEnvironment.getApplication();
        mLauncher = Robolectric.buildActivity(ExampleLauncherActivity.class).setup().get();
        TestHost.waitFor(() -> DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "app_data",
                "tag='nuf_fb.root'") > 0);
    }

    /** Opens the flow as the app does (YGBaseActivity.openUserFlow) and builds it from its Intent. */
    protected <T extends Activity> T openFlow(Class<T> cls, String name) {
        mLauncher.setUserFlowActivity(cls);
        mLauncher.openUserFlow(mLauncher, name);
        Intent intent = shadowOf(mLauncher).getNextStartedActivity();
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }
}
