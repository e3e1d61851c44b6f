package com.telsatia.lib.ws.response;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class WSResponseJSONArrayParser extends WSResponseStringParser {

	@Override
	public Object parseContent(InputStream is) {
		// A missing body or one that is not a JSON array yields null.
		JSONArray responseArray = null;
		// The cast holds because WSResponseStringParser.parseContent returns only a String or
		// null.
		String responseText = (String)super.parseContent(is);

		if (responseText != null) {
			try {
				responseArray = new JSONArray(responseText);
			} catch (JSONException e) {
				// not a JSON array
			}
		}
		return responseArray;
	}

}
