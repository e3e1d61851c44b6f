/*
 * Wraps a JSON array of feed records, built from a parsed array or from text, and returns each
 * entry as a FeedObject.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedArray extends WSResultArray {

	public FeedArray(JSONArray jsonArray) {
		super(jsonArray);
	}

	public FeedArray(String jsonString) throws JSONException {
		super(jsonString);
	}
	
	public FeedObject get(int index) {
		
		JSONObject jsonObj = jsonArray.optJSONObject(index);
		
		// null for an out-of-range index or a non-object entry.
		return (jsonObj==null)? null : new FeedObject(jsonObj);
	}
	
}
