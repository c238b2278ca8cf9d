/*
 * Scheme handler that refuses every request and supplies no charset and no response data.
 */
package com.dortetra.middleware.ee.provider.handler;

import com.dortetra.chromium.swt.internal.spi.SchemeHandler;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

public class RejectingSchemeHandler implements SchemeHandler {
	@Override
	public boolean processRequest(String url, String method, Map<String, String> requestHeaders) {
		// Returns false whatever the URL, method or headers, so no request is accepted.
		return false;
	}

	@Override
	public Charset getDefaultCharset(String mimeType) {
		return null;
	}

	@Override
	public InputStream getResponseData(Map<String, String> responseHeaders) {
		return null;
	}
}
