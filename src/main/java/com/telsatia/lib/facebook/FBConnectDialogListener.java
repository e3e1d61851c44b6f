package com.telsatia.lib.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.telsatia.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listener for the Facebook connect dialog
 *
 */
public class FBConnectDialogListener implements Facebook.DialogListener {
  private Activity mParentActivity;  // Instance of the main activity
  private Facebook mFacebook;
  private Handler mMainThreadHandler; // A handler that is initialized on the main thread.
                                     /**
                                      * We post MainThreadSuccessCallback / MainThreadFailureCallback to this handler
                                      * so that the FBSession.loginX() functions are called on the main thread and not
                                      * on the background thread on which the async call completes.
                                      */
  private static int FBCONNECT_FAILURE_STATUS = 1002;
  
  /**
   * Constructor
   * 
   * @param parentActivity 
   * @param facebook 
   */
  public FBConnectDialogListener(Activity parentActivity, Facebook facebook) {
    mParentActivity = parentActivity;
    mFacebook = facebook;
    // new Handler() binds to the Looper of the thread that builds this listener, so it must be
    // built on the main thread. On a thread without a Looper the constructor throws.
    mMainThreadHandler = new Handler();
  }

  /**
   * Called when the dialog has completed successfully.
   * We request the user data and pass the access token on
   * to onFBConnectSuccess(String userId, String accessToken, String apiKey)
   */
  public void onComplete(Bundle values) {
    // The dialog's own values are ignored. A "/me" Graph request runs on a background thread, and
    // every outcome is posted to the handler so FBSession listeners run on the main thread.
    new AsyncFacebookRunner(mFacebook).request("/me", new AsyncRequestListener() 
    {
      // This method is called when the HTTP Facebook request has completed
      public void onComplete(JSONObject json) 
      {
        // optString yields an empty string when "id" is absent. Only the access token reaches
        // FBSession; userId and apiKey travel in the callback, but onFBConnectSuccess drops them.
        String userId = json.optString("id");
        String accessToken = mFacebook.getAccessToken();
        String apiKey = null;
        
        mMainThreadHandler.post(new MainThreadSuccessCallback(FBConnectDialogListener.this, userId, accessToken, apiKey));
      }

      @Override
      public void onFacebookError(FacebookError error, Object state) {
        String userId = null;
        String errorCode = String.valueOf(error.getErrorCode());
        String apiKey = null;
        
        mMainThreadHandler.post(new MainThreadSuccessCallback(FBConnectDialogListener.this, userId, errorCode, apiKey));
      }

      @Override
      public void onFileNotFoundException(FileNotFoundException error, Object state) {
        mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, error.getMessage()));
      }

      @Override
      public void onIOException(IOException error, Object state) {
        mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, error.getMessage()));
      }

      @Override
      public void onMalformedURLException(MalformedURLException error, Object state) {
        mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, error.getMessage()));
      }
    });
  }

  @Override
  public void onCancel() {
    // A cancelled dialog is reported as a failure with a localized message, not ignored.
    String msgError = mParentActivity.getString(R.string.fb_connect_failed);
    mMainThreadHandler.post(new MainThreadFailureCallback(this, msgError));
  }

  @Override
  public void onError(DialogError e) {
    mMainThreadHandler.post(new MainThreadFailureCallback(this, e.getMessage()));
  }

  @Override
  public void onFacebookError(FacebookError e) {
    mMainThreadHandler.post(new MainThreadFailureCallback(this, e.getMessage()));
  }

  /**
   * Invoked on the main thread after the async HTTP request
   * to facebook.com returns.  
   * @param userId facebook user ID
   * @param accessToken facebook access token
   * @param apiKey
   */
  public void onFBConnectSuccess(String userId, String accessToken, String apiKey)
  {
    FBSession.getInstance().loginSuccess(accessToken);
  }
  
  /**
   * Invoked on the main thread upon a FAILED facebook connect.
   * @param errorMessage error message
   */
  public void onFBConnectFailure(String errorMessage)
  {
    // Every failure reaches listeners with the same status, FBCONNECT_FAILURE_STATUS (1002),
    // whatever caused it.
    FBSession.getInstance().loginFailed(FBCONNECT_FAILURE_STATUS, errorMessage);
  }
  
  /**
   * Abstract class used for making Facebook requests.
   */
  private abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {
    @Override
    public void onComplete(String response, Object state) {
      // This runs on the SDK's background thread. Parse errors and Facebook errors in the response
      // both become failures. Subclasses must only post to the handler from
      // onComplete(JSONObject).
      try {
        // process the response here: executed in background thread
        JSONObject json = Util.parseJson(response);
        onComplete(json);
      } catch (JSONException e) {
        e.printStackTrace();
        mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, e.getMessage()));
      } catch (FacebookError e) {
        mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, e.getMessage()));
      }
    }

    /**
     * Override this method since this is the callback we call from onComplete() above
     */
    public abstract void onComplete(JSONObject json);
  }

  /**
   * Post this runnable to {@link FBConnectDialogListener#mMainThreadHandler} for execution on the main thread upon
   * a failed facebook connect.
   *
   */
  private class MainThreadFailureCallback implements Runnable {
    private FBConnectDialogListener mDialogListener;
    private String mMessage;

    public MainThreadFailureCallback(FBConnectDialogListener dialogListener, String errorMessage) {
      mDialogListener = dialogListener;
      mMessage = errorMessage;
    }

    @Override
    public void run() {
      // This runs on the main thread, because this class is only ever posted to
      // mMainThreadHandler.
      mDialogListener.onFBConnectFailure(mMessage);
    }
  }

  /**
   * Post this runnable to {@link FBConnectDialogListener#mMainThreadHandler} for execution on the main thread
   * after the async request to facebook.com
   */
  private class MainThreadSuccessCallback implements Runnable {
    private FBConnectDialogListener mDialogListener;
    private String mUserId;
    private String mAccessToken;
    private String mApiKey;

    public MainThreadSuccessCallback(FBConnectDialogListener dialogListener, String userId, String accessToken, String apiKey) {
      mDialogListener = dialogListener;
      mUserId = userId;
      mAccessToken = accessToken;
      mApiKey = apiKey;
    }

    @Override
    public void run() {
      mDialogListener.onFBConnectSuccess(mUserId, mAccessToken, mApiKey);
    }
  }
}
