package com.telsatia.example;

import android.content.res.Resources;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;

/**
 * The shortest game application on the library: its ids, its bundled data and its two
 * leaderboard types. Its settings point the platform service at this machine.
 */
public class ExampleApplication extends YGApplication {

    /**
     * Leaderboard type ids. Each is the first entry of a LEADERBOARD_TYPES row, and
     * LB_TYPE_CLASSIC is also the default type.
     */
    public static final int LB_TYPE_CLASSIC = 1;
    public static final int LB_TYPE_TIMED   = 2;

    // type, score name, type button, my-rank line, rank-one line, button images, type name
    private static final int[][] LEADERBOARD_TYPES = {
        { LB_TYPE_CLASSIC, R.string.score_name_classic, R.id.btn_type_classic,
          R.id.tv_feed_my_rank_classic, R.id.tv_feed_g1_classic,
          R.drawable.btn_type_default, R.drawable.btn_type_selected, R.string.type_name_classic },
        { LB_TYPE_TIMED, R.string.score_name_timed, R.id.btn_type_timed,
          R.id.tv_feed_my_rank_timed, R.id.tv_feed_g1_timed,
          R.drawable.btn_type_default, R.drawable.btn_type_selected, R.string.type_name_timed },
    };

    @Override
    public void onCreate() {
        // The settings are in place before YGApplication.onCreate builds the request factory.
        // The system property platform.port, when given, names the stand-in server's port.
        Resources res = getResources();
        Preferences prefs = getPreferences();
        prefs.setServiceHostname(res.getString(R.string.server_hostname));
        // The resource port is used only when the system property platform.port is unset or not a
        // number. ExampleRun sets the property before the app is created.
        prefs.setServicePort(Integer.getInteger("platform.port", res.getInteger(R.integer.server_port)));
        prefs.enableSSL(res.getBoolean(R.bool.server_ssl));
        super.onCreate();
    }

    @Override public String getAppTag() { return "example"; }
    @Override public String getAppName() { return getString(R.string.example_app_name); }
    @Override public int getAppId() { return 1; }
    @Override public int getDefaultAppConfigResId() { return R.raw.default_config; }
    @Override public String getAdMobId() { return "example-admob-id"; }
    @Override public int getDefaultLeaderboardResId() { return R.raw.default_leaderboard; }
    @Override public int getDefaultFeedsResId() { return R.raw.default_feeds; }
    @Override public int getDefaultLeaderboardType() { return LB_TYPE_CLASSIC; }
    @Override public Class<?> getLauncherActitityClass() { return ExampleLauncherActivity.class; }
    /**
     * Counts the rows of LEADERBOARD_TYPES, so the number of types always follows the table.
     */
    @Override public int getNumLeaderboardType() { return LEADERBOARD_TYPES.length; }
    /**
     * Returns the array itself, not a copy, so a caller that writes into it changes it for every
     * later caller.
     */
    @Override public int[][] getLeaderboardTypeMetaData() { return LEADERBOARD_TYPES; }
}
