/*
 * Wraps a JSON array of content or file entries and hands out each one as a ContentConfigObject.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentConfigArray extends WSResultArray {

	public ContentConfigArray(JSONArray jsonArray) {
		super(jsonArray);
	}
	
	public ContentConfigObject get(int index) {
		
		JSONObject jsonObj = jsonArray.optJSONObject(index);
		
		// null for an out-of-range index or a non-object entry.
		return (jsonObj==null)? null : new ContentConfigObject(jsonObj);
	}
	
}
