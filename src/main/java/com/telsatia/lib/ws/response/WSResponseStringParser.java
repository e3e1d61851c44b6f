package com.telsatia.lib.ws.response;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/** The body as UTF-8 text, read as WSResponseByteArrayParser reads it. */
public class WSResponseStringParser extends WSResponseByteArrayParser {

	/**
	 * A charset name rather than a Charset object is given, which is why the
	 * UnsupportedEncodingException below must be caught.
	 */
	private static final String CHARSET = "UTF-8";

	@Override
	public Object parseContent(InputStream is) {
		// Stays null when the stream is null or a read fails.
		byte[] responseData = (byte[])super.parseContent(is);
		String responseText = null;
		if (responseData != null) {
			try {
				responseText = new String(responseData, CHARSET);
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
			}
		}
		return responseText;
	}

}
