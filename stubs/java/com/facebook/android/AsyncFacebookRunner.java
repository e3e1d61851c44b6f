/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner: not the real SDK; no network.
 * It plays the Graph service for "me": request(...) answers on a new background thread with a
 * JSON string whose id is derived from the session's access token.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

  /** Receives the answer of request(...), on the runner's background thread. */
  public interface RequestListener {
    void onComplete(String response, Object state);

    void onIOException(IOException e, Object state);

    void onFileNotFoundException(FileNotFoundException e, Object state);

    void onMalformedURLException(MalformedURLException e, Object state);

    void onFacebookError(FacebookError e, Object state);
  }

  private final Facebook mFacebook;

  public AsyncFacebookRunner(Facebook facebook) {
    mFacebook = facebook;
  }

  /**
   * Answers graphPath ("me" or "/me") on a new thread through listener.onComplete: with a signed-in
   * session, {"id": ..., "name": ...}; without a token, or for any other path, a JSON "error" object.
   */
  public void request(final String graphPath, final RequestListener listener) {
    final String token = mFacebook.getAccessToken();
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Only onComplete is ever called here. The real runner reports network failures through
        // onIOException and the other callbacks.
        listener.onComplete(answer(graphPath, token), null);
      }
    }, "AsyncFacebookRunner-standin").start();
  }

  private static String answer(String graphPath, String token) {
    try {
      String path = graphPath == null ? "" : graphPath;
      while (path.startsWith("/")) {
        path = path.substring(1);
      }
      if (!"me".equals(path)) {
        return error("Unknown path components: /" + path, "OAuthException", 2500);
      }
      if (token == null) {
        return error("An active access token must be used to query information about the current user.",
            "OAuthException", 2500);
      }
      JSONObject me = new JSONObject();
      me.put("id", userIdFor(token));
      me.put("name", "Stand-in User");
      return me.toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A stable numeric user id derived from the access token. */
  static String userIdFor(String token) {
    return Long.toString(100000000000L + (token.hashCode() & 0xffffffffL));
  }

  private static String error(String message, String type, int code) throws JSONException {
    JSONObject err = new JSONObject();
    err.put("message", message);
    err.put("type", type);
    err.put("code", code);
    JSONObject json = new JSONObject();
    json.put("error", err);
    return json.toString();
  }
}
