/*
 * Wraps the app's default SharedPreferences in typed getters and setters for user identity, the
 * saved player, first-run and review flags, notification and AIR installer timestamps, and the web
 * service endpoint. Each setter opens an editor, writes one key and commits at once. Each getter
 * reads its key and returns a fallback when the key is absent. The player is stored as the text of
 * a PlayerObject and rebuilt from that text. The service port is stored as a string so that its
 * fallback can depend on the SSL flag.
 */
package com.telsatia.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.model.PlayerObject;

import org.json.JSONException;

public class Preferences {
    // ==================================================
    // Public constants
    // ==================================================

    public static final boolean DEFAULT_SERVICE_SSL_ENABLED = true;
    /**
     * Fallback ports that getServicePort picks by the SSL flag when no usable port string is
     * stored.
     */
    public static final int DEFAULT_SERVICE_PORT_HTTPS = 443;
    public static final int DEFAULT_SERVICE_PORT_HTTP = 80;

    /**
     * Keys under which the values are stored; code that uses getSharedPreferences() directly must
     * use the same strings, and changing one leaves data already stored under the old key unread.
     */
    public static final String USER_DEVICE_ID = "prefs.user.device_id";
    public static final String USER_YOINK_ACCESS_TOKEN = "prefs.user.yoink_token";
    public static final String USER_PLAYER_SCORES = "prefs.user.scores";
    public static final String USER_AGREED_TOS = "prefs.user.agreed_on_tos";
    public static final String APP_CONF_VERSION = "prefs.app.conf_version";
    public static final String APP_INITIALIZED = "prefs.app.initialized";
    public static final String REVIEW_PROMPTED = "prefs.review.prompted";
    public static final String NOTIFICATION_LAST_TIMESTAMP = "prefs.notification.last_timestamp";
    public static final String AIR_LOCAL_CACHE = "prefs.air.local_cache";
    public static final String AIR_LAUNCH_INSTALLER = "prefs.air.launch_installer";
    public static final String GAME_TYPE_LAST_PLAYED = "prefs.game.type_last_played";
    public static final String SERVICE_HOSTNAME_KEY = "prefs.server.hostname";
    public static final String SERVICE_PREFIX_KEY = "prefs.server.service_prefix";
    public static final String SERVICE_STATUS_KEY = "prefs.server.status";
    public static final String SERVICE_PORT_KEY = "prefs.server.port";
    public static final String SERVICE_SSL_KEY = "prefs.server.ssl";


    // ==================================================
    // Private constants
    // ==================================================

    private static final String DEFAULT_SERVICE_PREFIX = "platform";
    /**
     * Fallback host and path prefix, returned until setServiceHostname or setServicePrefix stores
     * a value.
     */
    private static final String DEFAULT_SERVICE_HOSTNAME = "prod.platform.example";


    // ==================================================
    // Private variables
    // ==================================================

    private SharedPreferences mPrefs;

    
    // ==================================================
    // Constructor
    // ==================================================
    
    public Preferences(Context context) {
        // Rejecting null here gives a clear error instead of a NullPointerException on the call
        // below.
        if (context == null) {
            throw new IllegalArgumentException(
                    "The argument 'context' cannot be null");
        }
        // The application context is used so this object does not hold on to an activity; every
        // instance, whatever context built it, reads and writes the same default preferences file.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
    }


    // ==================================================
    // Public methods
    // ==================================================

    public final SharedPreferences getSharedPreferences() {
        // Gives access to keys that have no typed accessor here; writes made through it bypass the
        // setters below.
        return mPrefs;
    }

    public void setYoinkToken(String accessToken) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(USER_YOINK_ACCESS_TOKEN, accessToken);
        // commit() writes before returning; its success flag is ignored here and in the other
        // setters.
        editor.commit();
    }
    
    public String getYoinkToken() {
        // Null means no token has been stored.
        return mPrefs.getString(USER_YOINK_ACCESS_TOKEN, null);
    }

    public void setDeviceId(String id) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(USER_DEVICE_ID, id);
        editor.commit();
    }
    
    public String getDeviceId() {
        return mPrefs.getString(USER_DEVICE_ID, null);
    }
    
    /**
     * A null player is ignored, and any player saved earlier stays in place.
     */
    public void savePlayer(Player player) {
        if (player != null) {
            PlayerObject playerObj;
            try {
                playerObj = new PlayerObject(player);
            } catch (JSONException jsonEx) {
                // If the player cannot be turned into JSON, nothing is written and the previous
                // saved value stays.
                return;
            }
            
            SharedPreferences.Editor editor = mPrefs.edit();
            // loadPlayer later parses this JSON text back into a Player.
            editor.putString(USER_PLAYER_SCORES, playerObj.toString());
            editor.commit();
        }
    }
    
    /**
     * Returns null both when nothing is stored and when the stored text fails to parse, so a
     * caller cannot tell the two cases apart.
     */
    public Player loadPlayer() {
        String jsonPlayer = mPrefs.getString(USER_PLAYER_SCORES, null);
        Player player = null;
        if (jsonPlayer != null) {
            try {
                PlayerObject playerObj = new PlayerObject(jsonPlayer);
                player = new Player(playerObj);
            } catch (JSONException jsonEx) {}
        }
        
        return player;
    }

    public void setAgreedOnTOS(boolean agreed) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(USER_AGREED_TOS, agreed);
        editor.commit();
    }
    
    public boolean isAgreedOnTOS() {
        return mPrefs.getBoolean(USER_AGREED_TOS, false);
    }
    
    public void setAppInitialized(boolean initialized) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(APP_INITIALIZED, initialized);
        editor.commit();
    }
    
    public boolean isInitialized() {
        return mPrefs.getBoolean(APP_INITIALIZED, false);
    }
    
    public void setAppConfVersion(long version) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(APP_CONF_VERSION, version);
        editor.commit();
    }
    
    public long getAppConfigVersion() {
        // -1 marks that no configuration version has been stored yet.
        return mPrefs.getLong(APP_CONF_VERSION, -1);
    }
    
    public void setReviewPromptStatus(int prompted) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(REVIEW_PROMPTED, prompted);
        editor.commit();
    }
    
    public int getReviewPromptStatus() {
        // 0 is returned until setReviewPromptStatus stores a value.
        return mPrefs.getInt(REVIEW_PROMPTED, 0);
    }
    
    public void setLatestNotificationTime(long time) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(NOTIFICATION_LAST_TIMESTAMP, time);
        editor.commit();
    }
    
    public long getLatestNotificationTime() {
        // 0 means no notification time has been stored.
        return mPrefs.getLong(NOTIFICATION_LAST_TIMESTAMP, 0L);
    }

    public void setLastAIRInstallerTime(long time) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(AIR_LAUNCH_INSTALLER, time);
        editor.commit();
    }

    public long getLastAIRInstallerTime() {
        return mPrefs.getLong(AIR_LAUNCH_INSTALLER, 0L);
    }
    
    public void setAIRLocalCache(String path) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(AIR_LOCAL_CACHE, path);
        editor.commit();
    }
    
    public String getAIRLocalCache() {
        // Null until a cache path is saved.
        return mPrefs.getString(AIR_LOCAL_CACHE, null);
    }

    public void setGameTypePlayedLast(int type) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(GAME_TYPE_LAST_PLAYED, type);
        editor.commit();
    }

    public int getGameTypePlayedLast() {
        return mPrefs.getInt(GAME_TYPE_LAST_PLAYED, 0);
    }

    public void setServiceHostname(String hostname) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(SERVICE_HOSTNAME_KEY, hostname);
        editor.commit();
    }

    public String getServiceHostname() {
        // Returns the built-in host until one is stored.
        return mPrefs.getString(SERVICE_HOSTNAME_KEY, DEFAULT_SERVICE_HOSTNAME);
    }

    public void setServicePort(int port) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // The port is stored as text, so getServicePort treats a missing entry and an unparsable
        // one the same way.
        editor.putString(SERVICE_PORT_KEY, String.valueOf(port));
        editor.commit();
    }

    /**
     * Example: with nothing stored and the SSL flag absent (which reads as true), the empty string
     * fails to parse and 443 is returned; after setServicePort(8080) the result is 8080 whatever
     * the SSL flag says.
     */
    public int getServicePort() {
        int defaultPort = DEFAULT_SERVICE_PORT_HTTP;
        // The SSL flag only chooses the fallback and never overrides a stored port.
        if (mPrefs.getBoolean(SERVICE_SSL_KEY, DEFAULT_SERVICE_SSL_ENABLED)) {
            defaultPort = DEFAULT_SERVICE_PORT_HTTPS;
        }
        String portString = mPrefs.getString(SERVICE_PORT_KEY, "");
        int port = defaultPort;
        try {
            port = Integer.parseInt(portString);
        } catch (Exception ex) {}
        return port;
    }

    public void setServicePrefix(String prefix) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(SERVICE_PREFIX_KEY, prefix);
        editor.commit();
    }

    public String getServicePrefix() {
        return mPrefs.getString(SERVICE_PREFIX_KEY, DEFAULT_SERVICE_PREFIX);
    }

    public void enableSSL(boolean enabled) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(SERVICE_SSL_KEY, enabled);
        editor.commit();
    }

    public Boolean isSSL() {
        // The primitive is boxed, so the result is never null; an absent flag reads as
        // DEFAULT_SERVICE_SSL_ENABLED.
        return mPrefs.getBoolean(SERVICE_SSL_KEY, DEFAULT_SERVICE_SSL_ENABLED);
    }
}
