/*
 * Gives read access to one content or file entry of the app configuration, with each getter
 * reading one string key.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONObject;

public class ContentConfigObject extends WSResultObject {

	public final static String NAME_KEY 				= "name";
	public final static String ROOT_KEY 				= "root";
	public final static String START_PAGE_KEY 			= "start_page";
	public final static String PACKAGE_URL_KEY 			= "package";

	public ContentConfigObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public String getName() {
		// isNull is true both for an absent key and for a JSON null, so either yields null rather
		// than the text "null"; a number comes back as its text.
		return (jsonObj.isNull(NAME_KEY))? null : jsonObj.optString(NAME_KEY);
	}
	
	public String getRoot() {
		return (jsonObj.isNull(ROOT_KEY))? null : jsonObj.optString(ROOT_KEY);
	}
	
	public String getStartPage() {
		return (jsonObj.isNull(START_PAGE_KEY))? null : jsonObj.optString(START_PAGE_KEY);
	}
	
	public String getPackageUrl() {
		return (jsonObj.isNull(PACKAGE_URL_KEY))? null : jsonObj.optString(PACKAGE_URL_KEY);
	}

}
