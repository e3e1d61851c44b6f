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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The sign-up flows' host: the stand-in server, whose own config names the example's flow, the
 * example launcher that takes that config, and the flow it opens.
 */
public abstract class UserFlowTestBase extends ServerTestBase {

    protected ExampleApplication mApp;
    protected YGBaseActivity mLauncher;

    /**
     * Waits until the launcher has stored the config's nuf.root row. A flow opened before that
     * would not find it.
     */
    @Before
    public void openLauncher() throws Exception {
        mApp = (ExampleApplication) RuntimeEnvironment.getApplication();
        mLauncher = Robolectric.buildActivity(ExampleLauncherActivity.class).setup().get();
        TestHost.waitFor(() -> DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "app_data",
                "tag='nuf.root'") > 0);
    }

    /** Opens the flow as the app does (YGBaseActivity.openUserFlow) and builds it from its Intent. */
    protected <T extends Activity> T openFlow(Class<T> cls, String name) {
        mLauncher.setUserFlowActivity(cls);
        mLauncher.openUserFlow(mLauncher, name);
        // Under Robolectric openUserFlow only records the started Intent, so the test builds the
        // activity from it.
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
