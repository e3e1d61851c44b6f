package com.telsatia.lib.ws.response;

import java.io.InputStream;

/**
 * Turns the body of a WS response into the object that the request hands to its caller.
 */
public abstract class WSResponseParser {

	/**
	 * The subclasses shown return null rather than throw when the body cannot be read or parsed.
	 */
	public abstract Object parseContent(InputStream is);

}
