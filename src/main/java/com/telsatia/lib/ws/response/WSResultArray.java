package com.telsatia.lib.ws.response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An object representing WS response results that encapsulates
 * a JSON array instance, the twin of {@link WSResultObject}.
 */
public abstract class WSResultArray extends WSResult {

	protected JSONArray jsonArray;

	/**
	 * Null is refused here, so length() and toString() never meet a null array.
	 */
	public WSResultArray(JSONArray jsonArray) {
		super();

		if (jsonArray == null) {
			throw new IllegalArgumentException("The argument 'jsonArray' cannot be null");
		}

		this.jsonArray = jsonArray;
	}

	/**
	 * Null is rejected with IllegalArgumentException rather than turned into an empty array.
	 */
	public WSResultArray(String jsonString) throws JSONException {
		super();

		if (jsonString == null) {
			throw new IllegalArgumentException("The argument 'jsonString' cannot be null");
		}

		// Malformed JSON text throws JSONException out of the constructor.
		this.jsonArray = new JSONArray(jsonString);
	}

	public int length() {
		return this.jsonArray.length();
	}

	@Override
	public String toString() {
		return this.jsonArray.toString();
	}
}
