/*
 * Reads an app profile from the JSON held by WSResultObject: the package name and the URLs of the
 * logo, the screen, footer and description backgrounds, and the description contents. Each getter
 * returns null when its key is missing or JSON null. Otherwise it returns the value through
 * optString, so a number comes back as a string.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class AppProfileObject extends WSResultObject {

	public final static String PACKAGE_NAME_KEY 		= "package";
	/**
	 * The logo URL is stored under the app_title key.
	 */
	public final static String LOGO_URL_KEY 			= "app_title";
	public final static String SCREEN_BG_URL_KEY 		= "screen_background";
	public final static String FOOTER_BG_URL_KEY 		= "footer_background";
	public final static String DESC_BG_URL_KEY 			= "desc_background";
	public final static String DESC_URL_KEY 			= "desc_contents";

	
	public AppProfileObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public AppProfileObject(String jsonStr) throws JSONException {
		super(jsonStr);
	}

	public String getPackageName() {
		return (jsonObj.isNull(PACKAGE_NAME_KEY))? null : jsonObj.optString(PACKAGE_NAME_KEY);
	}
	
	public String getLogoUrl() {
		return (jsonObj.isNull(LOGO_URL_KEY))? null : jsonObj.optString(LOGO_URL_KEY);
	}
	
	public String getScreenBackgroundUrl() {
		return (jsonObj.isNull(SCREEN_BG_URL_KEY))? null : jsonObj.optString(SCREEN_BG_URL_KEY);
	}
	
	public String getFooterBackgroundUrl() {
		return (jsonObj.isNull(FOOTER_BG_URL_KEY))? null : jsonObj.optString(FOOTER_BG_URL_KEY);
	}
	
	public String getDescBackgroundUrl() {
		return (jsonObj.isNull(DESC_BG_URL_KEY))? null : jsonObj.optString(DESC_BG_URL_KEY);
	}
	
	public String getDescUrl() {
		return (jsonObj.isNull(DESC_URL_KEY))? null : jsonObj.optString(DESC_URL_KEY);
	}

}
