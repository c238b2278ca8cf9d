/*
 * Stand-in for the embedded browser's SPI, which is the maker's product and not served: answers
 * one request.
 */
package com.dortetra.chromium.swt.internal.spi;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

public interface SchemeHandler {

	boolean processRequest(String url, String method, Map<String, String> requestHeaders);

	Charset getDefaultCharset(String mimeType);

	InputStream getResponseData(Map<String, String> responseHeaders);
}
