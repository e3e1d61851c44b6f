/*
 * One name and value pair of a method's params, read by MethodParamArray when it looks a param up
 * by name.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONObject;

public class MethodParamObject extends WSResultObject {

	public final static String NAME_KEY 				= "name";
	public final static String VALUE_KEY 				= "value";

	public MethodParamObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public String getName() {
		// Absent or JSON null reads as null; any other value comes back as its text.
		return (jsonObj.isNull(NAME_KEY))? null : jsonObj.optString(NAME_KEY);
	}
	
	public String getValue() {
		return (jsonObj.isNull(VALUE_KEY))? null : jsonObj.optString(VALUE_KEY);
	}

}
