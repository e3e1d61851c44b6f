package com.telsatia.lib.ws.response;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WSResponseJSONObjectParser extends WSResponseStringParser {

	@Override
	public Object parseContent(InputStream is) {
		// A missing body or one that is not a JSON object yields null.
		JSONObject responseObj = null;
		String responseText = (String)super.parseContent(is);

		if (responseText != null) {
			try {
				// A body that is a JSON array rather than an object also throws here and so yields
				// null.
				responseObj = new JSONObject(responseText);
			} catch (JSONException e) {
				// not a JSON object
			}
		}
		return responseObj;
	}

}
