/*
 * Request state is kept across two calls: processRequest asks the response handler once and stores
 * the URL and stream, and getResponseData then sets the content type and hands back that same
 * stream. A null response makes processRequest return false. Both fields are overwritten on every
 * processRequest, so getResponseData must follow its own request.
 */
package com.dortetra.middleware.ee.provider.handler;

import com.dortetra.chromium.swt.internal.spi.SchemeHandler;
import com.dortetra.middleware.api.handler.IResponseHandler;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Answers one request with the body that the response handler gives for its URL.
 */
public class DelegatingSchemeHandler implements SchemeHandler {

	private final IResponseHandler responseHandler;

	private String url;

	private InputStream response;

	public DelegatingSchemeHandler(IResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	@Override
	public boolean processRequest(String url, String method, Map<String, String> requestHeaders) {
		this.url = url;
		response = responseHandler.getResponse(url);
		return response != null;
	}

	@Override
	public Charset getDefaultCharset(String mimeType) {
		return StandardCharsets.UTF_8;
	}

	@Override
	public InputStream getResponseData(Map<String, String> responseHeaders) {
		// Goes through the file-name map that the managers install.
		String contentType = URLConnection.guessContentTypeFromName(URI.create(url).getPath());
		if (contentType != null) {
			responseHeaders.put("Content-Type", contentType);
		}
		return response;
	}
}
