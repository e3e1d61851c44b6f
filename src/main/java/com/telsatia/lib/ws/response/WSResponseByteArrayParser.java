package com.telsatia.lib.ws.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WSResponseByteArrayParser extends WSResponseParser {

	@Override
	public Object parseContent(InputStream is) {
		// Stays null when the stream is null or a read fails, so callers get null rather than an
		// empty array.
		byte[] responseData = null;
		if (is != null) {

			ByteArrayOutputStream ostr = new ByteArrayOutputStream();
			try {

				// Fill the buffer with data from the stream
				byte[] buf = new byte[16384];
				// Copies in 16 KB chunks until read reports end of stream.
				for (int len; (len = is.read(buf)) > 0;) {
					ostr.write(buf, 0, len);
				}

				responseData = ostr.toByteArray();

			} catch (IOException e) {
				// A read failure yields no data
			} finally {
				try { ostr.close(); }
				catch (IOException e) { /* ignored */ }
			}
		}
		return responseData;
	}

}
