/*
 * Reads an app configuration reply: a version number and two lists, of contents and of files, both
 * wrapped as ContentConfigArray, so each entry has the same name, root, start page and package
 * getters.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// {"version":<long>,"contents":[{"name":..,"root":..,"start_page":..,"package":<url>}, ...],"files":[{"name":..,"package":<url>}, ...]}
public class AppConfigObject extends WSResultObject {

	public final static String VERSION_KEY 				= "version";
	public final static String CONTENTS_KEY 			= "contents";
	public final static String FILES_KEY 				= "files";

	public AppConfigObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public AppConfigObject(String jsonStr) throws JSONException {
		super(jsonStr);
	}

	public long getVersion() {
		// optLong yields 0 when the version is missing or not numeric.
		return jsonObj.optLong(VERSION_KEY);
	}
	
	public ContentConfigArray getContentConfigs() {
		JSONArray jsonArray = jsonObj.optJSONArray(CONTENTS_KEY);
		
		// Gives null, not an empty array, when the key is absent or not an array, so callers must
		// check.
		return (jsonArray==null)? null : new ContentConfigArray(jsonArray);
	}
	
	public ContentConfigArray getFileConfigs() {
		JSONArray jsonArray = jsonObj.optJSONArray(FILES_KEY);
		
		return (jsonArray==null)? null : new ContentConfigArray(jsonArray);
	}

}
