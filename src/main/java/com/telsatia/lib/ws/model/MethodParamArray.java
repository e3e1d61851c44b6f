package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The params of a method: [{"name":"...","value":"..."}, ...].
 */
public class MethodParamArray extends WSResultArray {

	public MethodParamArray(JSONArray jsonArray) {
		super(jsonArray);
	}
	
	public MethodParamObject get(int index) {
		
		JSONObject jsonObj = jsonArray.optJSONObject(index);
		
		return (jsonObj==null)? null : new MethodParamObject(jsonObj);
	}
	
	/**
	 * @return The value of the first param whose name matches, ignoring case, or null.
	 */
	public String get(String name) {
		
		String value = null;
		MethodParamObject paramObj;

		int numParams = jsonArray.length();
		for (int i=0; i<numParams; i++) {
			paramObj = get(i);
			
			if (paramObj!=null && name.equalsIgnoreCase(paramObj.getName())) {
				value = paramObj.getValue();
				break;
			}
		}
		
		return value;
	}
	
}
