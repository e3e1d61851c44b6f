/*
 * Keeps one shared session that starts Facebook authorization and passes the outcome to registered
 * YGAuthenticationListener objects. createInstance must run before getInstance, which otherwise
 * returns null. login opens the dialog only when the stored token lacks the Facebook marker.
 * FBConnectDialogListener later reports back through loginSuccess or loginFailed, which notify
 * each listener in order.
 */
package com.telsatia.lib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.js.YGAuthenticationListener;

import java.util.ArrayList;
import java.util.ListIterator;

public class FBSession {

  private static FBSession instance = null;
  private static String[] PERMISSIONS =
      new String[] { "email", "read_stream", "publish_stream", "offline_access", "user_birthday", "user_location", "user_photos", "user_relationships", "user_relationship_details" };
  
  private Preferences mPrefs;
  private AsyncFacebookRunner mAsyncRunner;
  
  /** Keep track of listeners */
  ArrayList<YGAuthenticationListener> mListeners;

  private static final String KEY_FB_TOKEN = "|fb|";
  private final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

  private Facebook mFacebook; 
  
  public FBSession(Context context) {
    
    /** Keep track of listeners */
    mListeners = new ArrayList<YGAuthenticationListener>();
    
    if (context == null) {
      throw new IllegalArgumentException("The argument 'context' cannot be null");
    }

    // The context must be the YGApplication instance, or this cast throws ClassCastException.
    mPrefs = ((YGApplication)context).getPreferences();
    mFacebook = null;
  }

  public static void createInstance(Context context) {
    instance = new FBSession(context);;
  }
  
  public static FBSession getInstance() {
    return instance;
  }
  
  public boolean isConnected() {

    // Check if we have a token and if it is a FB token
    String yoinkToken = mPrefs.getYoinkToken();
    // The marker may appear anywhere in the token, not only at its start.
    if (yoinkToken != null && yoinkToken.indexOf(KEY_FB_TOKEN) >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Starts the Dialog View
   */
  public void login(Activity parentActivity) {
    if ( ! isConnected() ) {
      // The Facebook object is created once and reused, so authorizeCallback reaches the same
      // instance that began authorization.
      if (mFacebook == null) {
        mFacebook = new Facebook(FB_APP_ID);
      }
      
      mFacebook.authorize(parentActivity, PERMISSIONS, new FBConnectDialogListener(parentActivity, mFacebook));
    }
  } 
  
  public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    // Activity results are dropped if login never created the Facebook object.
    if (mFacebook != null) {
      mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
  }
  
  public void logout(Activity parentActivity) {
  }

  /** Register YGAuthenticationListener. */
  public void addAuthListener(YGAuthenticationListener listener) {
    // Null and duplicate listeners are ignored, so each listener is notified once per event.
    if(( listener != null ) && !mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  /** Unregister YGAuthenticationListener. */
  public void removeAuthListener(YGAuthenticationListener listener) {
    if(listener != null) {
      mListeners.remove(listener);
    }
  }

  /** Callback for YGAuthenticationListener.loginSucceeded */
  public void loginSuccess(String fbToken) {
    // Iterating a snapshot lets a listener add or remove listeners during notification without a
    // ConcurrentModificationException.
    ArrayList<YGAuthenticationListener> clonedListeners = (ArrayList<YGAuthenticationListener>) mListeners.clone();
    ListIterator<YGAuthenticationListener> iter = clonedListeners.listIterator();
    while(iter.hasNext()) {
      YGAuthenticationListener listener = iter.next();
      listener.loginSucceeded(fbToken);
    }
  }
  
  /** Callback for YGAuthenticationListener.loginFailed */
  public void loginFailed(int status, String message) {
    // A snapshot is used here too, so failure notification tolerates listener changes made inside
    // callbacks.
    ArrayList<YGAuthenticationListener> clonedListeners = (ArrayList<YGAuthenticationListener>) mListeners.clone();
    ListIterator<YGAuthenticationListener> iter = clonedListeners.listIterator();
    while(iter.hasNext()) {
      YGAuthenticationListener listener = iter.next();
      listener.loginFailed(status, message);
    }
  }
}
