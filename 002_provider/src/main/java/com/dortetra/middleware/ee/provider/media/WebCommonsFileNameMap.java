/*
 * Wraps another FileNameMap: a name whose extension is in the table gets its web type, and every
 * other name goes to the wrapped map, which must not be null.
 */
package com.dortetra.middleware.ee.provider.media;

import java.net.FileNameMap;
import java.util.Map;

/**
 * Gives common web file names their web types, and leaves any other name to the previous map.
 */
public class WebCommonsFileNameMap implements FileNameMap {

	private static final Map<String, String> WEB_TYPES = Map.ofEntries(
			Map.entry("html", "text/html"),
			Map.entry("htm", "text/html"),
			Map.entry("css", "text/css"),
			Map.entry("js", "text/javascript"),
			Map.entry("mjs", "text/javascript"),
			Map.entry("json", "application/json"),
			Map.entry("svg", "image/svg+xml"),
			Map.entry("png", "image/png"),
			Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"),
			Map.entry("gif", "image/gif"),
			Map.entry("ico", "image/x-icon"),
			Map.entry("webp", "image/webp"),
			Map.entry("woff", "font/woff"),
			Map.entry("woff2", "font/woff2"),
			Map.entry("ttf", "font/ttf"),
			Map.entry("wasm", "application/wasm"),
			Map.entry("xml", "application/xml"));

	private final FileNameMap previous;

	public WebCommonsFileNameMap(FileNameMap previous) {
		this.previous = previous;
	}

	@Override
	public String getContentTypeFor(String fileName) {
		// The text after the last dot is looked up case-sensitively: a.min.js gives js, a name
		// with no dot is looked up whole, and A.CSS misses the table and goes to the previous map.
		String type = WEB_TYPES.get(fileName.substring(fileName.lastIndexOf('.') + 1));
		return type != null ? type : previous.getContentTypeFor(fileName);
	}
}
