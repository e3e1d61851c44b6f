/*
 * Runs a sign-up flow inside a local web view and saves the user data that the flow returns. On
 * start it raises an open-flow platform event and logs a start entry. When it is finishing, it
 * raises a close event and posts an end entry. When the web content finishes, parseUserInfo copies
 * the returned JSON into the shared Player and saves it. If no nickname came back and none is
 * stored, a nickname dialog is shown, and updateNickname saves the entered name and submits a
 * profile request. The activity then finishes from the request callbacks.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telsatia.lib.R;
import com.telsatia.lib.facebook.FBSession;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.service.YGBroadcastReceiver;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the request callback, only responses for mUpdateProfileRequest are acted on; any other
 * request reaching receivedResponse or receivedError is ignored.
 */
public class YGUserFlowActivity extends YGLocalWebActivity implements WSRequest.IWSRequestCallback {

    public static final String CONTENTS_NAME = "nuf";
    public static final String CONTENTS_NAME_FB = "nuf_fb";
    public static final String CONTENTS_NAME_PROMPT = "nuf_prompt";
    /**
     * Intent extra that names the content to load; when it is absent, init falls back to
     * CONTENTS_NAME.
     */
    public static final String USERFLOW_NAME = "UserflowName";

    /**
     * Prefix for the ".start" and ".end" log entries; it is a protected, non-final field, so a
     * subclass can replace it.
     */
    protected String LOG_TAG_PREFIX = CONTENTS_NAME;

    /**
     * The single profile update in flight. It is cancelled in onDestroy and before a new submit,
     * and the callbacks match against it by identity.
     */
    private WSRequest mUpdateProfileRequest = null;
    /**
     * Non-null only while a nickname dialog is showing; onContentsFinished reads it to leave
     * finishing to the dialog.
     */
    private YGNicknameDialog  mdlgNickname = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending profile update before the activity is torn down, then drops the
        // reference.
        if (mUpdateProfileRequest != null) {
            mUpdateProfileRequest.cancel();
            mUpdateProfileRequest = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The cast assumes the application class is YGApplication; the event manager may be null,
        // so each event raise is guarded.
        YGApplication app = (YGApplication) getApplication();
        YGPlatformEventManager manager = app.getPFEventManager();
        if (manager != null) {
            manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_USER_FLOW, null);
        }
        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        // onPause also runs when the screen is merely covered; only a real finish records the
        // close event and end log, so they pair once with onStart's entries.
        if (this.isFinishing() == true) {
            YGApplication app = (YGApplication) getApplication();
            YGPlatformEventManager manager = app.getPFEventManager();
            if (manager != null) {
                manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW, null);
            }

            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
            // Posting comes after adding the end entry, so the upload includes it.
            YGLogManager.getInstance().postLogs();
        }
        super.onPause();
    }

    @Override
    protected void init() {
        super.init();

        // Set after super.init(), so this value replaces whatever the parent set there.
        mUseLoadingSplash = true;

        String userflow = null;
        Intent intent = getIntent();
        if (intent != null) {
            userflow = intent.getStringExtra(USERFLOW_NAME);
        }
        if (userflow == null)
            userflow = CONTENTS_NAME;

        String contentPath = getContentPath(userflow);
        // A path containing a scheme is loaded as is; otherwise the content must already exist
        // under the app's data directory.
        if (contentPath.contains("://")) {
            loadContents(userflow);
        }
        else {
            // Checks on data/data exists first
                String localPath = "file:///data/data/" + getApplication().getPackageName() + "/" + contentPath;
                try {
                    URL url = new URL(localPath);
                    localPath = url.getPath();
                } catch (MalformedURLException e) {
                }

                File file = new File(localPath);
                if (file.exists()) {
                    loadContents(userflow);
                }
                else {
                    // Missing local content shows an alert whose OK button finishes the activity.
                    showAlertNotAvailableNow();
                }
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every result to the session so a login started by loginFBConnect can complete.
        FBSession.getInstance().authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    protected void onClickBack() {

        // Back closes the activity only before the content has loaded; afterwards this override
        // does nothing.
        if (mContentsLoaded == false) {
            finish();
        }
    }

    @Override
    protected void onContentsFinished(ContentsStatusEvent event) {

        // The event data is expected to be the user JSON as a String; the cast fails on any other
        // type.
        String userInfo = (String) event.getData();
        parseUserInfo(userInfo);
        // An open nickname prompt finishes the flow itself once it is answered.
        if (mdlgNickname == null) {
            finish();
        }
    }

    protected void parseUserInfo(String userInfo) {
        // Null or empty user info leaves the player untouched; unparsable JSON finishes the
        // activity instead.
        if (userInfo == null || userInfo.length() == 0)
            return;

        ContentResultObject contentResult = null;
        try {
            contentResult = new ContentResultObject(userInfo);
        } catch (JSONException e) {
            finish();
            return;
        }

        String valStr;
        int valInt;
        Date valDate;

        YGApplication app = (YGApplication) getApplication();

        // YoinkToken
        valStr = contentResult.getYoinkToken();
        // A new token is saved, broadcast to receivers holding the player-info permission, and
        // used to submit locally stored high scores.
        if (valStr != null && valStr.length() > 0) {
            app.getPreferences().setYoinkToken(valStr);

            // Update Player information.
            Intent intent = new Intent("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO");
            intent.putExtra("YoinkToken", valStr);
            app.sendBroadcast(intent, YGBroadcastReceiver.PERMISSION_PLAYER_INFO);

            // Submits high scores in local here
            YGBaseActivity baseActivity = app.getBaseActivity();
            if (baseActivity != null) {
                baseActivity.submitLocalHighScores();
            }

        }

        // Update player information.
        Player playerInfo = app.getPlayer();

        // Nickname
        valStr = contentResult.getNickname();
        if (valStr != null && valStr.length() > 0) {
            playerInfo.setNickname(valStr);
        } else {
            // With no nickname in the result, checkNickname either finishes at once (one is
            // already stored) or opens the prompt; the remaining fields below are still applied.
            checkNickname();
        }

        // FirstName
        valStr = contentResult.getFirstName();
        // First and last names are copied even when empty, while the numeric id and gender are
        // copied only when above zero.
        if (valStr != null) {
            playerInfo.setFirstName(valStr);
        }

        // LastName
        valStr = contentResult.getLastName();
        if (valStr != null) {
            playerInfo.setLastName(valStr);
        }

        // YoinkId
        valInt = contentResult.getYoinkId();
        if (valInt > 0) {
            playerInfo.setYoinkId(valInt);
        }

        // Gender
        valInt = contentResult.getGender();
        if (valInt > 0) {
            playerInfo.setGender(valInt);
        }

        // Birthday.
        valDate = contentResult.getBirthday();
        if (valDate != null) {
            playerInfo.setBirthday(valDate);
        }

        // Persists all the changes above in one save, including when the nickname prompt is now
        // open.
        app.getPreferences().savePlayer(playerInfo);

    }

    protected void checkNickname() {
        YGApplication app = (YGApplication) getApplication();
        Player pInfo = app.getPlayer();

        String nickname = pInfo.getNickname();
        // A stored nickname means nothing needs asking, so the flow ends here.
        if (nickname != null && nickname.length() != 0) {
            // User was already registered.
            finish();
            return;
        }

        // The null check keeps a second call from stacking another dialog over an open one.
        if (mdlgNickname == null) {
            mdlgNickname = new YGNicknameDialog(YGUserFlowActivity.this);
            mdlgNickname.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    // Clearing the field lets a later check create a new dialog.
                    mdlgNickname = null;
                }
            });
            mdlgNickname.setNicknameListener(new YGNicknameDialog.OnNicknameListener() {

                @Override
                public void onConfirmed(final String nickname) {
                    // A true result means a request is pending, so finishing waits for
                    // receivedResponse or receivedError; any other outcome ends the flow now.
                    boolean submitted = YGUserFlowActivity.this.updateNickname(nickname);
                    if (submitted == false) {
                        YGUserFlowActivity.this.finish();
                    }
                }
            });
            mdlgNickname.show();

            YGLogManager.getInstance().addLog("nickname.prompt", "", System.currentTimeMillis());
        }
    }


    /**
     * Returns true only when a profile request was submitted. For example, with current nickname
     * "Bob", entering "bob" matches ignoring case and returns false.
     */
    private boolean updateNickname(String nickname) {
        if (nickname == null)
            return false;

        YGApplication app = (YGApplication)getApplication();
        Player playerInfo = app.getPlayer();
        String currentNickname = playerInfo.getNickname();
        if (nickname.equalsIgnoreCase(currentNickname) == true)
            return false;

        // The name is saved locally and broadcast before the request is built, so it stays changed
        // even if the request cannot be made.
        playerInfo.setNickname(nickname);
        app.getPreferences().savePlayer(playerInfo);

        broadcastNickname(nickname);

        String userProfile = null;

        if (mUpdateProfileRequest != null)
            mUpdateProfileRequest.cancel();

        try {
            JSONObject json = new JSONObject();
            // The request body is a single field, e.g. {"display_name":"Ann"}.
            json.put("display_name", nickname);
            userProfile = json.toString();
        } catch (JSONException e) {
            return false;
        }

        WSRequestFactory requestFactory = app.getRequestFactory();
        mUpdateProfileRequest = requestFactory.createRequestSetUserProfile(this, app
            .getAppId(), userProfile);
        // A null request from the factory counts as not submitted.
        if (mUpdateProfileRequest != null) {
            mUpdateProfileRequest.submit();
            return true;
        }

        return false;
    }




    private void broadcastNickname(String nickname) {
        if (nickname != null && nickname.length() > 0) {
            // The application context is cast the same way as getApplication() elsewhere; empty
            // names are not broadcast.
            YGApplication app = (YGApplication) getApplicationContext();
            Intent intent = new Intent("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO");
            intent.putExtra("Nickname", nickname);
            app.sendBroadcast(intent, YGBroadcastReceiver.PERMISSION_PLAYER_INFO);
        }
    }



    /**************************************************************************
     *
     * JavaScript callback process.
     *
     *************************************************************************/

    private void loginFBConnect(final YGAuthenticationListener callback) {
        // The listener is added before login starts so it receives the login outcome.
        FBSession.getInstance().addAuthListener(callback);
        FBSession.getInstance().login(this);
    }


    /**
     * WS_RESPONSE_SUCCESS and WS_RESPONSE_ERROR carry a callback name and a JSON string.
     * FACEBOOK_CONNECT_REQUIRED carries a listener object. Each is forwarded to mHandler as a
     * message whose "what" is the event code.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onContentStatusChanged(final ContentsStatusEvent event) {
        super.onContentStatusChanged(event);

        int eventCode = event.getType();
        // A fresh Message carries the event code in what; the WS cases store a map with "callback"
        // and "json" keys in obj.
        Message msg = new Message();
        msg.what = eventCode;
        switch (eventCode) {
            case ContentsStatusEvent.WS_RESPONSE_SUCCESS:
            case ContentsStatusEvent.WS_RESPONSE_ERROR: {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("callback", event.getMessage());
                data.put("json", (String) event.getData());
                msg.obj = data;
                mHandler.sendMessage(msg);
                break;
            }
            case ContentsStatusEvent.FACEBOOK_CONNECT_REQUIRED: {
                msg.obj = event.getData();
                mHandler.sendMessage(msg);
                break;
            }
            default:
                break;
        }
    }

    /**
     * mHandler acts only on messages whose what equals this value; other codes reaching it are
     * dropped.
     */
    private static final int CODE_FB_LOGIN = 200;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case CODE_FB_LOGIN: {
                    YGAuthenticationListener listener = (YGAuthenticationListener) msg.obj;
                    loginFBConnect(listener);
                    break;
                }
            }
        }
    };

    private void showAlertNotAvailableNow() {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

        // Title and text come from string resources; the dialog offers only an OK button, which
        // finishes the activity.
        alertDlg.setTitle(getText(R.string.nuf_not_available_title));
        alertDlg.setMessage(getText(R.string.nuf_not_available_text));

        alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alertDlg.create();

        alertDlg.show();
    }


    /**************************************************************************
     *
     * IWSRequestCallback Members.
     *
     *************************************************************************/

    @Override
    public void receivedResponse(final WSRequest request) {
        // Clears the field before finishing, so onDestroy does not cancel a request that has
        // already completed.
        if (request == mUpdateProfileRequest) {
            mUpdateProfileRequest = null;

            finish();
        }
    }

    @Override
    public void receivedError(WSRequest request) {
        if (request == mUpdateProfileRequest) {
            request.getResult();

            mUpdateProfileRequest = null;

            // A no-network status shows an error dialog that finishes the activity on dismiss or
            // cancel; any other error finishes it directly.
            switch (request.getResultStatusCode()) {
                case WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR:
                {
                    YGErrorDialog dialog = new YGErrorDialog(this);
                    dialog.setBackgroundImage(R.drawable.error_popup_bg_connection);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            YGUserFlowActivity.this.finish();
                        }
                    });

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            YGUserFlowActivity.this.finish();
                        }
                    });

                    dialog.show();
                    break;
                }


                default:
                {
                    finish();
                    break;
                }
            }
        }
    }


}
