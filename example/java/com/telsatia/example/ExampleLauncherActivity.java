package com.telsatia.example;

import com.telsatia.lib.app.YGBaseActivity;
import com.telsatia.lib.app.YGGameActivity;
import com.telsatia.lib.app.YGUserFlowActivity;

/** The example's launcher: its game screen is the HTML one, so it needs no AIR runtime. */
public class ExampleLauncherActivity extends YGBaseActivity {

    @Override
    protected Class<?> getGameActitity() {
        return YGGameActivity.class;
    }

    @Override
    protected Class<?> getUserFlowActitity() {
        return YGUserFlowActivity.class;
    }

    @Override
    public boolean isAIRRequired() {
        // Returns false because the game screen given above is YGGameActivity, the HTML one, which
        // needs no AIR runtime.
        return false;
    }
}
