/*
 * An EventObject that carries an integer type code, a message string and optional data. The static
 * constants define the type codes. MethodMap turns a method name string into its code, so a caller
 * holding only the name can look up the type needed to build an event.
 */
package com.telsatia.lib.widget;

import java.util.EventObject;
import java.util.HashMap;

public class ContentsStatusEvent extends EventObject {

    /**
     * Codes 1 to 18 cover content and UI actions, the 100s cover web-service results, and 200
     * signals that a Facebook connection is required.
     */
    public final static int CONTENTS_LOADED = 1;
    public final static int CONTENTS_FULLSCREEN_ON = 2;
    public final static int CONTENTS_FULLSCREEN_OFF = 3;
    public final static int ANDROID_BACK_BUTTON = 4;

    public final static int GAME_OVER = 5;
    public final static int CONTENTS_FINISHED = 6;
    public final static int FEEDS_SHOW = 7;
    public final static int FEEDS_HIDE = 8;
    public final static int LEADERBOARD_SHOW = 9;
    public final static int SET_INPUT_EVENT_LISTENER = 10;
    public final static int SET_YGPF_EVENT_LISTENER = 11;
    public final static int GET_APP_DATA = 12;
    public final static int SET_APP_DATA = 13;
    public final static int ADD_LOG = 14;
    public final static int POST_ON_FACEBOOK = 15;
    public final static int IS_REGISTERED = 16;
    public final static int NEW_USER_FLOW_SHOW = 17;
    public final static int FEEDBACK_SHOW = 18;

    public final static int WS_RESPONSE_SUCCESS = 100;
    public final static int WS_RESPONSE_ERROR = 101;

    public final static int FACEBOOK_CONNECT_REQUIRED = 200;

    /**
     * These PF_ codes reuse the values 1 to 4, so compare them only with other PF_ codes, never
     * with event types.
     */
    public final static int PF_FEEDS = 1;
    public final static int PF_LEADERBOARD = 2;
    public final static int PF_NEW_USER_FLOW = 3;
    public final static int PF_FEEDBACK = 4;

    /**
     * Two names map to POST_ON_FACEBOOK. A name that is absent makes get return null, and unboxing
     * that to int throws NullPointerException. Codes such as the fullscreen, back-button and
     * web-service ones have no name here.
     */
    public final static HashMap<String, Integer> MethodMap = new HashMap<String, Integer>();
    static {
        MethodMap.put("contentsLoaded", CONTENTS_LOADED);
        MethodMap.put("contentsFinished", CONTENTS_FINISHED);
        MethodMap.put("gameOvered", GAME_OVER);
        MethodMap.put("showFeeds", FEEDS_SHOW);
        MethodMap.put("hideFeeds", FEEDS_HIDE);
        MethodMap.put("showLeaderboard", LEADERBOARD_SHOW);
        MethodMap.put("showNewUserFlow", NEW_USER_FLOW_SHOW);
        MethodMap.put("showFeedback", FEEDBACK_SHOW);
        MethodMap.put("setInputEventListener", SET_INPUT_EVENT_LISTENER);
        MethodMap.put("setYGPlatformEventListener", SET_YGPF_EVENT_LISTENER);
        MethodMap.put("getAppData", GET_APP_DATA);
        MethodMap.put("setAppData", SET_APP_DATA);
        MethodMap.put("addLog", ADD_LOG);
        MethodMap.put("isRegisteredPlayer", IS_REGISTERED);
        MethodMap.put("postOnFacebook", POST_ON_FACEBOOK);
        MethodMap.put("postMessageOnFacebook", POST_ON_FACEBOOK);
    };

    private int mType = 0;

    private String mMsg;
    private Object mData;

    public ContentsStatusEvent(Object source, int type, String msg, Object data) {
        super(source);
        mMsg = msg;
        mType = type;
        mData = data;
    }

    /**
     * Builds an event with null data.
     */
    public ContentsStatusEvent(Object source, int type, String msg) {
        this(source, type, msg, null);
    }

    public String getMessage() {
        return mMsg;
    }

    public int getType() {
        return mType;
    }

    public Object getData() {
        return mData;
    }

}
