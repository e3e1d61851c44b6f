package com.telsatia.lib.ws.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class WSResponseStringParser extends WSResponseParser {

	private static final String CHARSET = "UTF-8";

	@Override
	public Object parseContent(InputStream is) {
		// Stays null when the stream is null or a read fails.
		String responseText = null;
		if (is != null) {

			ByteArrayOutputStream ostr = new ByteArrayOutputStream();
			try {

				byte[] buf = new byte[16384];
				for (int len; (len = is.read(buf)) > 0;) {
					ostr.write(buf, 0, len);
				}

				responseText = ostr.toString(CHARSET);

			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
			} catch (IOException e) {
				// A read failure yields no text
			} finally {
				try { ostr.close(); }
				catch (IOException e) { /* ignored */ }
			}
		}
		return responseText;
	}

}
