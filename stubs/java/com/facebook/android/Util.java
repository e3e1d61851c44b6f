/*
 * Stand-in for the Facebook Android SDK's Util class: not the real SDK; only parseJson.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

  private Util() {
  }

  /**
   * Parses a JSON object; throws FacebookError (message and code taken from it) when the
   * object holds an "error" object.
   */
  public static JSONObject parseJson(String response) throws JSONException, FacebookError {
    if (response == null) {
      throw new JSONException("null response");
    }
    // No SDK handling of bare true/false bodies.
    JSONObject json = new JSONObject(response);
    JSONObject error = json.optJSONObject("error");
    if (error != null) {
      throw new FacebookError(error.optString("message"), error.optInt("code"));
    }
    return json;
  }
}
