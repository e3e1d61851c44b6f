/*
 * Stand-in for the Facebook Android SDK's Facebook class: not the real SDK; no network, no
 * dialog. It plays the sign-in service: authorize(...) signs in at once and hands the listener
 * an access token, unless a test has asked for the next sign-in to fail.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public class Facebook {

  /** Receives the outcome of authorize(...). */
  public interface DialogListener {
    void onComplete(Bundle values);

    void onFacebookError(FacebookError e);

    void onError(DialogError e);

    void onCancel();
  }

  /** Key of the access token in the Bundle given to DialogListener.onComplete. */
  public static final String TOKEN = "access_token";

  /** Message of the FacebookError reported when a sign-in is made to fail. */
  public static final String SIGN_IN_FAILED_MESSAGE = "Stand-in sign-in refused";

  private static volatile boolean sFailNextSignIn = false;
  private static final AtomicInteger sSignInCount = new AtomicInteger();

  private final String mAppId;
  private volatile String mAccessToken = null;

  /**
   * Test hook: when true, the next authorize(...) (of any Facebook object) fails: the listener's
   * onFacebookError is called with a FacebookError carrying SIGN_IN_FAILED_MESSAGE and no token is
   * set. The flag is used up by that sign-in; false clears it.
   */
  public static void setFailNextSignIn(boolean fail) {
    sFailNextSignIn = fail;
  }

  public Facebook(String appId) {
    if (appId == null) {
      throw new IllegalArgumentException("appId cannot be null");
    }
    mAppId = appId;
  }

  /**
   * Signs in right away, on the caller's thread: onComplete with a Bundle holding TOKEN, or, when
   * setFailNextSignIn(true) was called, onFacebookError.
   */
  public void authorize(Activity activity, String[] permissions, DialogListener listener) {
    // The activity and permissions are ignored here, whereas the real SDK starts its sign-in with
    // them.
    boolean fail;
    synchronized (Facebook.class) {
      fail = sFailNextSignIn;
      sFailNextSignIn = false;
    }
    if (fail) {
      mAccessToken = null;
      listener.onFacebookError(new FacebookError(SIGN_IN_FAILED_MESSAGE, 190));
      return;
    }
    String token = "standin-" + mAppId + "-" + sSignInCount.incrementAndGet();
    mAccessToken = token;
    Bundle values = new Bundle();
    values.putString(TOKEN, token);
    listener.onComplete(values);
  }

  /** Sign-in already finished inside authorize(...): nothing is left to do here. */
  public void authorizeCallback(int requestCode, int resultCode, Intent data) {
  }

  /** The token of the last successful sign-in, or null. */
  public String getAccessToken() {
    return mAccessToken;
  }
}
