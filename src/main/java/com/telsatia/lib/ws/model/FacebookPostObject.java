package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook post asked for by contents with a post type and its params. The message to submit
 * is the params object with "type" added, so an "attachments" array of file paths among the params
 * stays at the top level, where WSRequestFactory.createRequestPostMessageOnFacebook looks for it.
 */
public class FacebookPostObject extends WSResultObject {

	public final static String TYPE_KEY 				= "type";
	public final static String PARAMS_KEY 				= "params";

	public FacebookPostObject(String type, String params) {
		super(new JSONObject());
		
		JSONObject jsonParams = null;
		if (params != null) {
			try {
				jsonParams = new JSONObject(params);
			}
			catch (JSONException e) {
				// not a JSON object: kept as text
			}
		}
		
		try {
			if (jsonParams != null) {
				// Parsed params become the message itself, so a "type" key among them is
				// overwritten by the type argument.
				jsonObj = jsonParams;
			}
			else {
				// Unparsed params are kept as a string under "params". When params is null, put()
				// adds no key and only "type" remains.
				jsonObj.put(PARAMS_KEY, params);
			}
			jsonObj.put(TYPE_KEY, type);
		}
		catch (JSONException e) {
			// keys are never null
		}
	}
	
	public String toMessageToSubmit() {
		return jsonObj.toString();
	}

}
