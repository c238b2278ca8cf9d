/*
 * A single-method callback that supplies a response body for a URL.
 */
package com.dortetra.middleware.api.handler;

import java.io.InputStream;

public interface IResponseHandler {

	/** The response body for the requested URL, or null when there is none. */
	InputStream getResponse(String url);
}
