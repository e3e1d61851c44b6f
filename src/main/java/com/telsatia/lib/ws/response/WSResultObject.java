/*
 * Wraps a web service result around a JSON object that is never null, exposing its error code,
 * error message and JSON text.
 */
package com.telsatia.lib.ws.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object representing WS response results that encapsulates
 * a JSON object instance, and is responsible for handling
 * redundant operations.
 */
public abstract class WSResultObject extends WSResult {

	protected JSONObject jsonObj;

    public static final String ERROR_CODE_KEY = "code";
    public static final String ERROR_MESSAGE_KEY = "error";

	public WSResultObject(JSONObject jsonObj) {
		super();

		if (jsonObj == null) {
			throw new IllegalArgumentException("The argument 'jsonObj' cannot be null");
		}

		this.jsonObj = jsonObj;
	}

	public WSResultObject(String jsonString) throws JSONException {
		super();

		if (jsonString == null) {
			throw new IllegalArgumentException("The argument 'jsonString' cannot be null");
		}

		// Malformed JSON text makes the org.json parser throw a JSONException.
		this.jsonObj = new JSONObject(jsonString);
	}

	@Override
	public String toString() {
		return this.jsonObj.toString();
	}

    public int getErrorCode() {
        // optInt yields 0 when the code key is missing or not numeric.
        return this.jsonObj.optInt(ERROR_CODE_KEY);
    }

    public String getErrorMessage() {
        // isNull is true for a missing key and for an explicit JSON null, so both give null rather
        // than an empty string.
        return !this.jsonObj.isNull(ERROR_MESSAGE_KEY) ? this.jsonObj.optString(ERROR_MESSAGE_KEY) : null;
    }
}
