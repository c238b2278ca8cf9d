/*
 * Opens the URL through java.net.URL and returns its stream; any IOException, including a
 * malformed URL or a missing file, gives null instead.
 */
package com.dortetra.middleware.ee.provider.handler;

import com.dortetra.middleware.api.handler.IResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens bundleentry and bundleresource URLs through the handlers that the framework registers.
 */
public class DefaultSchemesResponseHandler implements IResponseHandler {

	@Override
	public InputStream getResponse(String url) {
		try {
			return new URL(url).openStream();
		} catch (IOException e) {
			// No such bundle or file
			return null;
		}
	}
}
