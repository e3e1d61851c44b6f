package com.telsatia.lib.js;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;
import com.telsatia.lib.ws.response.WSResponseJSONObjectParser;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YGJSLibrary holds the methods which be called on JavaScript of web contents of WebView.
 *
 */
public class YGJSLibrary implements WSRequest.IWSRequestCallback, YGAuthenticationListener {

  /**
   * Service & Action
   */
  public static final String WS_USER_REGISTER        = "user/register";
  public static final String WS_USER_AUTHENTICATE    = "user/authenticate";
  public static final String WS_USER_GET_PROFILE     = "user/getProfile";
  public static final String WS_USER_SET_PROFILE     = "user/setProfile";
  
  private YGWebView mWebview;
  private ContentsStatusListener mStatusListener = null; // Class to do a job on player side

  /**
   * Maps each pending request to the JavaScript function that gets its result. Entries are removed
   * when the response or error arrives.
   */
  HashMap<WSRequest, String> mRequestQueue = new HashMap<WSRequest, String>();
  /**
   * The single registration or login request in flight; a new one cancels it.
   */
  WSRequest mRegisterRequest = null;
  
  /**
   * Set by registerUser/authenticateUser and read only when the result arrives, possibly after the
   * Facebook flow. A second call before then overwrites it.
   */
  String mcallbackRegister = null;
  
  public YGJSLibrary(YGWebView webview) {
    this(webview, null);
  }
  
  public YGJSLibrary(YGWebView webview, ContentsStatusListener listener) {
    mWebview = webview;
    mStatusListener = listener;
   }

  public void setContentsStatusListener(ContentsStatusListener listener) {
    mStatusListener = listener;
  }
  
  /**
   * Call web service
   * @param service service name
   * @param method method name
   * @param params parameter value of JSON string
   * @param callbackName callback function name
   * @return always true
   */
   @JavascriptInterface
   public boolean callWebService(String service, String method, String params, String callbackName) {
    
    WSRequestFactory requestFactory = mWebview.getWSRequestFactory();
    WSRequest request = requestFactory.createRequest(this, new WSResponseJSONObjectParser());
    request.setService(service);
    request.setAction(method);
    if (params != null) {
      request.addParamWithJSON(params);
    }
    
    // The callback name is kept per request and looked up again in receivedResponse/receivedError.
    mRequestQueue.put(request, callbackName);
    
    request.submit();
    // True only means the request was submitted. The outcome arrives later through the named
    // callback.
    return true;
  }
  
  /**
   * Set the state for an element by tag into App State Map.
   * @param tag
   * @param value
   */
  @JavascriptInterface
  public void setAppData(String tag, String value) {
	  mWebview.setAppState(tag, value);
  }
  
  /**
   * Get the state for an element by tag from App State Map.
   * @param tag
   * @return
   */
  @JavascriptInterface
  public String getAppData(String tag) {
	  return mWebview.getAppState(tag);
  }
  
   @JavascriptInterface
   public void contentsLoaded() {
    if (mStatusListener != null) {
        ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.CONTENTS_LOADED, "CONTENTS_LOADED");
        mStatusListener.onContentStatusChanged(event);
    }
  }

   @JavascriptInterface
   public void contentsFinished(String score) {
    if (mStatusListener != null) {
        // The score string is passed through unparsed.
        ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.CONTENTS_FINISHED, "CONTENTS_FINISHED", score);
        mStatusListener.onContentStatusChanged(event);
    }
  }

  @JavascriptInterface
  public void flashFullScreenOn() {
    if (mStatusListener != null) {
        ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.CONTENTS_FULLSCREEN_ON, "CONTENTS_FULLSCREEN_ON");
        mStatusListener.onContentStatusChanged(event);
    }
  }

  @JavascriptInterface
  public void flashFullScreenOff() {
    if (mStatusListener != null) {
        ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.CONTENTS_FULLSCREEN_OFF, "CONTENTS_FULLSCREEN_OFF");
        mStatusListener.onContentStatusChanged(event);
    }
  }

  /**
   * JavaScript call this method when game over
   * @param score
   */
  @JavascriptInterface
  public void gameOvered(String score) {
    if (mStatusListener != null) {
        ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.GAME_OVER, "GAME_OVER", score);
        mStatusListener.onContentStatusChanged(event);
    }
  }

  @JavascriptInterface
  public void showFeeds() {
	  if (mStatusListener != null) {
	        ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.FEEDS_SHOW, "FEEDS_SHOW");
	        mStatusListener.onContentStatusChanged(event);
	  }
  }
  
  @JavascriptInterface
  public void hideFeeds() {
	  if (mStatusListener != null) {
	        ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.FEEDS_HIDE, "FEEDS_HIDE");
	        mStatusListener.onContentStatusChanged(event);
	  }
  }
  
  @JavascriptInterface
  public void showLeaderboard(String contents_id) {
	  if (mStatusListener != null) {
		  JSONArray params = null;
		  // A null id sends the event with null params; otherwise params is
		  // [{"name":"type","value":<id>}].
		  if (contents_id != null) {
			  try {
				  params = new JSONArray();
				  
				  JSONObject param = new JSONObject();
				  param.put("name", "type");
				  param.put("value", contents_id);
				  
				  params.put(param);
			  } catch (JSONException e) {
				  params = null;
			  }
		  }
		  
		  ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.LEADERBOARD_SHOW, "LEADERBOARD_SHOW", params);
		  mStatusListener.onContentStatusChanged(event);
	  }
  }
  
  @JavascriptInterface
  public void showLeaderboard() {
	  showLeaderboard(null);
  }

  @JavascriptInterface
  public void showNewUserFlow(String contents_id) {
	  if (mStatusListener != null) {
		  JSONArray params = null;
		  // Same shape as showLeaderboard, but with "name" as the name value:
		  // [{"name":"name","value":<id>}].
		  if (contents_id != null) {
			  try {
				  params = new JSONArray();
				  
				  JSONObject param = new JSONObject();
				  param.put("name", "name");
				  param.put("value", contents_id);
				  
				  params.put(param);
			  } catch (JSONException e) {
				  params = null;
			  }
		  }
		  
		  ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.NEW_USER_FLOW_SHOW, "NEW_USER_FLOW_SHOW", params);
		  mStatusListener.onContentStatusChanged(event);
	  }
  }
  
  @JavascriptInterface
  public void showNewUserFlow() {
	  showNewUserFlow(null);
  }

  @JavascriptInterface
  public void showFeedback() {
	  if (mStatusListener != null) {
		  ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.FEEDBACK_SHOW, "FEEDBACK_SHOW");
		  mStatusListener.onContentStatusChanged(event);
	  }
  }
  
  // Notify to PlayerActivity that Facebook connect is required
  private void onFacebookConnectRequired() {

    if (mStatusListener != null) {
        // This library is passed as the event payload. It implements YGAuthenticationListener, so
        // the receiver can route the Facebook result back to loginSucceeded/loginFailed.
        ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.FACEBOOK_CONNECT_REQUIRED, "", this);
        mStatusListener.onContentStatusChanged(event);
    }
  }
  
  /**
   * On successful Facebook connect  
   * @param FbToken
   */
  private void onSuccessFacebookConnect(String FbToken) {
    // If there is previous request in progress, cancel it before creating new request
    if (mRegisterRequest != null) {
      mRegisterRequest.cancel();
    }
    
    // Registration request by Facebook 
    WSRequestFactory requestFactory = mWebview.getWSRequestFactory();

    // If the factory returns null, nothing is submitted and no callback for this call is made.
    mRegisterRequest = requestFactory.createRequestAuthByFB(this, FbToken);
    
    if(mRegisterRequest != null) {
      mRequestQueue.put(mRegisterRequest, mcallbackRegister);
      mRegisterRequest.submit(); // submit is aynchronous
    }
    
  }
  
  /**
   * On failing Facebook connect  
   * @param statusCode
   * @param message 
   */
  private void onErrorFacebookConnect(int statusCode, String message) {

    // Make JSON for the registration callback. It looks like following.
    // {"statusCode":<status>,"message":"<error message>"}
    
    JSONObject jsonError = new JSONObject();
    try {
      // With the failure status from FBConnectDialogListener this yields
      // {"statusCode":1002,"message":"..."}. org.json drops a key whose value is null, so a null
      // message leaves only statusCode.
      jsonError.put("statusCode", statusCode);
      jsonError.put("message", message);
    }
    catch (JSONException e) {}

    onErrorCallWS(jsonError.toString(), mcallbackRegister);
  }
 
  /**
   * Authenticate user with email and password 
   * @param email
   * @param password
   * @param createAccount if register another email account, true. if login, false.
   */
  private void authenticateUserWithEmail(String email, String password, boolean createAccount) {
    // If there is previous request in progress, cancel it before creating new request
    if (mRegisterRequest != null) {
      mRegisterRequest.cancel();
    }
    
    WSRequestFactory requestFactory = mWebview.getWSRequestFactory();
    mRegisterRequest = requestFactory.createRequestAuthByEmail(this, email, password, createAccount);
    
    if(mRegisterRequest != null) {
      mRequestQueue.put(mRegisterRequest, mcallbackRegister);
      mRegisterRequest.submit(); // submit is aynchronous
    }
  }

  private void onSuccessCallWS(String result, String callbackName) {
    // The result reaches the page as one string argument, so the JavaScript callback has to parse
    // the JSON itself.
    String url = "javascript:" + callbackName + "('" + escapeForJsString(result) + "')";
    mWebview.loadUrl(url);
  }

  private void onErrorCallWS(String error, String callbackName) {
    String url = "javascript:" + callbackName + "('" + escapeForJsString(error) + "')";
    mWebview.loadUrl(url);
  }

  // Escapes text for use inside a single-quoted JavaScript string literal
  private static String escapeForJsString(String text) {
    // Null stays null; concatenated into the URL it becomes the text 'null'.
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == ' ' || c == ',' || c == '.' || c == ':' || c == '_' || c == '-') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }
  
  /**
   * User Registration  
   * @param email user's email; empty or null requests a Facebook account
   * @param password user's password
   * @param callbackName callback name for JavaScript
   */
   @JavascriptInterface
   public void registerUser(String email, String password, String callbackName) {
    // The name is stored before branching, because the Facebook path answers asynchronously and
    // needs it when loginSucceeded or loginFailed arrives.
    mcallbackRegister = callbackName;

    // Check if it is Facebook account
    if (email == null || email.length() == 0) {
    
      // Since contents want to create account by Facebook, we notify it to player
      onFacebookConnectRequired();
    }
    else {
    
      authenticateUserWithEmail(email, password, true);
    }
  }

  /**
   * User Login by using Yoinksystem 
   * @param email user's email; empty or null requests a Facebook account
   * @param password user's password
   * @param callbackName callback name for JavaScript
   */
   @JavascriptInterface
   public void authenticateUser(String email, String password, String callbackName) {
     // Same contract as registerUser, but an email login does not create an account.
     mcallbackRegister = callbackName;
  
     // Check if it is Facebook account
     if (email == null || email.length() == 0) {
     
       // Since contents want to create account by Facebook, we notify it to player
       onFacebookConnectRequired();
     }
     else {
    
       authenticateUserWithEmail(email, password, false);
     }
   }
  	
  /**
   * set user's profile information 
   * @param strData user profile data
   * @param callbackName callback name for JavaScript
   */
	@JavascriptInterface
	public void setUserProfile(String strData, String callbackName) {
    WSRequestFactory requestFactory = mWebview.getWSRequestFactory();
    
    WSRequest requestSetProfile = requestFactory.createRequestSetUserProfile(this, 0, strData);
    if(requestSetProfile != null) {
      mRequestQueue.put(requestSetProfile, callbackName);
      requestSetProfile.submit(); // submit is aynchronous
    }
	}
	
 /**
  * get user profile information 
  * @param uid user id
  * @param callbackName callback name for JavaScript
  */
	@JavascriptInterface
	public void getUserProfile(int uid, String callbackName) {
    WSRequestFactory requestFactory = mWebview.getWSRequestFactory();
    
    WSRequest requestGetProfile = requestFactory.createRequestGetUserProfile(this, uid);
    if(requestGetProfile != null) {
      mRequestQueue.put(requestGetProfile, callbackName);
      requestGetProfile.submit(); // submit is aynchronous
    }
	}
	
	/**
	 * Post Message on Facebook
	 * @param strData json data
	 * @param callbackName callback name for JavaScript
	 */
	@JavascriptInterface
	public void postMessageOnFacebook(String strData, String callbackName) {
	  WSRequestFactory requestFactory = mWebview.getWSRequestFactory();
	  WSRequest requestPost = requestFactory.createRequestPostMessageOnFacebook(this, 0, strData);
	  if(requestPost != null) {
	    mRequestQueue.put(requestPost, callbackName);
	    requestPost.submit();
	  }
	}
	
	/**
	 * Add log
	 * @param key log tag
	 * @param strData log value
	 */
	@JavascriptInterface
	public void addLog(String key, String strData) {
	  mWebview.addLog(key, strData);
	}
	
  /**
   * set input event listener callback 
   * @param callbackName callback name for JavaScript
   */
	@JavascriptInterface
	public void setInputEventListener(String callbackName) {
	  if (mStatusListener != null) {
      ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.SET_INPUT_EVENT_LISTENER, 
                                                              "SET_MOTION_EVENT_LISTENER", callbackName);
      mStatusListener.onContentStatusChanged(event);
	  }
	}
	
	/**
   * set YGPF event listener callback 
   * @param callbackName callback name for JavaScript
   */
  @JavascriptInterface
  public void setYGPlatformEventListener(String callbackName) {
    if (mStatusListener != null) {
      ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.SET_YGPF_EVENT_LISTENER, 
                                                              "SET_YGPF_EVENT_LISTENER", callbackName);
      mStatusListener.onContentStatusChanged(event);
    }
  }
  
  /** 
   * Return if player registered by user*/
  @JavascriptInterface
  public boolean isRegisteredPlayer() {
    return mWebview.isRegisteredPlayer();
  }
  
  /** 
   * Play sound 
   * @param data media path
   */
  @JavascriptInterface
  public void playSound(String data) {
    // Only .wav paths are played; anything else is ignored. A player is created per call and
    // released when playback completes or when preparing fails.
    if( data.endsWith(".wav") == true ){
      MediaPlayer mp = new MediaPlayer();
      if( data.startsWith("file:///android_asset/") == true ){
        try {
          String filename = data.substring( 22 );
          AssetFileDescriptor afd = mWebview.getApplication().getAssets().openFd( filename );
                    
          long start  = afd.getStartOffset();
          long length = afd.getLength();
                    
          mp.setDataSource( afd.getFileDescriptor(), start, length );
          // setDataSource has already taken the descriptor's range, so the file descriptor is
          // closed before prepare().
          afd.close();
          mp.prepare();
        }
        catch( IOException e ) { mp.release(); return; }
      }
      else {
        try {
          mp.setDataSource( data );
          mp.prepare();
        }
        catch( IllegalArgumentException e ) { mp.release(); return; }
        catch( IllegalStateException e) { mp.release(); return; }
        catch( IOException e) { mp.release(); return; }
      }
      mp.setOnCompletionListener( MediaPlayer::release );
      mp.start();
    }
  }

  /** WSRequest.IWSRequestCallback.receivedResponse */
  @Override
  public void receivedResponse(WSRequest request) {

    // Check if request issued from WebView
    String callbackName = mRequestQueue.get(request);
    // Page requests are answered here. A registration request stored with a non-null callback also
    // lands in this branch rather than in the mRegisterRequest branch below.
    if (callbackName != null) {
      JSONObject json = null; 
      try {
        json = (JSONObject) request.getResult();
        // A "yuser" object, when present, replaces the whole response. Example:
        // {"yuser":{"uid":5}} is sent as {"uid":5,"statusCode":<HTTP_STATUS_SUCCESSFUL>}.
        JSONObject jsonData = json.optJSONObject("yuser");
          
        if (jsonData != null) {
          json = jsonData;
        }
        json.put("statusCode", WSRequestDispatcher.HTTP_STATUS_SUCCESSFUL);
      } catch (JSONException e) {}

      onSuccessCallWS(json.toString(), callbackName);
      mRequestQueue.remove(request);
    }
    // Check if request issued from player
    else if (request == mRegisterRequest) {
      JSONObject json;
      JSONObject jsonData = null;
      try {
        json = (JSONObject) request.getResult();
        jsonData = json.optJSONObject("yuser");
          
        if (jsonData != null) {
          jsonData.getString("yoink_token");
        }
        else {
          jsonData = new JSONObject();
        }
      } catch (JSONException e) {}

      onSuccessCallWS(jsonData.toString(), mcallbackRegister);
      // Cleared so a later response for this request no longer matches and the next registration
      // starts fresh.
      mRegisterRequest = null;
      mcallbackRegister = null;
    }
  }

  /** WSRequest.IWSRequestCallback.receivedError */
  @Override
  public void receivedError(WSRequest request) {
   
    // Check if request issued from WebView
    String callbackName = mRequestQueue.get(request);
    if (callbackName != null) {
      JSONObject jsonError = null;
      int statusCode = request.getResultStatusCode();
      // Only a service error carries a JSON body. Any other status is reported as
      // {"statusCode":<status>,"message":"Server error"}.
      if (statusCode == WSRequestDispatcher.HTTP_STATUS_YG_SERVICE_ERROR) {
        try {
          String errorString = (String) request.getResult();
        
          JSONObject jsonResponse = new JSONObject(errorString);
          jsonError = jsonResponse.optJSONObject("error");
          if (jsonError == null) {
            jsonError = new JSONObject();
            // Fallback code used when the body has no "error" object or cannot be parsed.
            jsonError.put("statusCode", 19999);
          } else {
            // Parsing response and add YG_SERVICE_ERROR to the server error code.
            int errorCode = jsonError.getInt("code");
            // Server codes are shifted into their own range: code 12 becomes 12 +
            // YG_SERVICE_ERROR. "code" is removed so the page sees only statusCode.
            errorCode = errorCode + WSRequestDispatcher.YG_SERVICE_ERROR;
            jsonError.put("statusCode", errorCode);
            jsonError.remove("code");
          }
          
        } catch (JSONException e) {
          // If "code" is missing or not a number, jsonError is already set and is passed on as
          // received, without statusCode.
          if (jsonError == null) jsonError = new JSONObject(Collections.singletonMap("statusCode", 19999));
        }
      }
      else { // should not happened
        jsonError = new JSONObject();
        try {
          jsonError.put("statusCode", statusCode);
          jsonError.put("message", "Server error");
        } catch (JSONException e1) {}
      }
     
      onErrorCallWS(jsonError.toString(), callbackName);
      mRequestQueue.remove(request);
      
    }
    // Check if request issued from player
    else if (request == mRegisterRequest) {
      JSONObject json;
      JSONObject jsonError = null;
      int statusCode = request.getResultStatusCode();
      // Same error mapping as above, but delivered to the registration callback and followed by
      // clearing the registration state.
      if (statusCode == WSRequestDispatcher.HTTP_STATUS_YG_SERVICE_ERROR) {
        try {
          json = new JSONObject((String) request.getResult());
          jsonError = json.optJSONObject("error");
          if (jsonError == null) {
            jsonError = new JSONObject();
            jsonError.put("statusCode", 19999);
          } else {
            // Parsing response and add YG_SERVICE_ERROR to the server error code.
            int errorCode = jsonError.getInt("code");
            errorCode = errorCode + WSRequestDispatcher.YG_SERVICE_ERROR;
            jsonError.put("statusCode", errorCode);
            jsonError.remove("code");
          }

        } catch (JSONException e) {
          if (jsonError == null) jsonError = new JSONObject(Collections.singletonMap("statusCode", 19999));
        }
      } else { // should not happened
        jsonError = new JSONObject();
        try {
          jsonError.put("statusCode", statusCode);
          jsonError.put("message", "Server error");
        } catch (JSONException e1) {}
      }
      
      onErrorCallWS(jsonError.toString(), mcallbackRegister);
      mRegisterRequest = null;
      mcallbackRegister = null;
    }
  }

  /**
   * Called by FBSession when the Facebook login succeeds. The token is sent in a new registration
   * request.
   */
  @Override
  public void loginSucceeded(String fbToken) {
    onSuccessFacebookConnect(fbToken);
  }

  @Override
  public void loginFailed(int status, String message) {
    onErrorFacebookConnect(status, message);
    
  }
}
