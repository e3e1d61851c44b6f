/*
 * Reads a method call description from JSON: a method name, a params array wrapped as
 * MethodParamArray, and a port number.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodObject extends WSResultObject {

	public final static String METHOD_KEY 				= "method";
	public final static String PARAMS_KEY 				= "params";
	public final static String PORT_KEY 				= "port";

	public MethodObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public MethodObject(String jsonStr) throws JSONException {
		super(jsonStr);
	}

	public String getName() {
		return (jsonObj.isNull(METHOD_KEY))? null : jsonObj.optString(METHOD_KEY);
	}
	
	public MethodParamArray getParams() {
		// optJSONArray returns null when params is absent or not an array, so the wrapper may hold
		// null.
		return new MethodParamArray(jsonObj.optJSONArray(PARAMS_KEY));
	}
	
	/**
	 * Builds a fresh MethodParamArray and scans it for the first parameter whose name matches
	 * ignoring case. Returns its value, or null when none matches. name must be non-null whenever
	 * params exist.
	 */
	public String getParamValue(String name) {

		MethodParamArray params = new MethodParamArray(jsonObj.optJSONArray(PARAMS_KEY));
		String value = null;
		MethodParamObject paramObj;

		int numParams = params.length();
		for (int i=0; i<numParams; i++) {
			paramObj = params.get(i);
			
			if (paramObj!=null && name.equalsIgnoreCase(paramObj.getName())) {
				value = paramObj.getValue();
				break;
			}
		}
		
		return value;
	}
	
	public int getPort() {
		// Returns 0 when port is missing.
		return jsonObj.optInt(PORT_KEY);
	}

}
