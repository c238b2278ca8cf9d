/*
 * Finds an installed bundle by the symbolic name in a platform:/plugin URL and opens the named
 * entry through the parent's URL handling; any other form gives null.
 */
package com.dortetra.middleware.ee.provider.handler;

import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Serves platform:/plugin/&lt;bundle symbolic name&gt;/&lt;path&gt; from that installed bundle's entry.
 */
public class PlatformSchemeResponseHandler extends DefaultSchemesResponseHandler {

	@Override
	public InputStream getResponse(String url) {
		// "platform:", "plugin", symbolic name, path
		String[] parts = url.split("/", 4);
		if (parts.length == 4 && parts[1].equals("plugin")) {
			// The first bundle with that symbolic name is used, and the search stops there even
			// when that bundle lacks the entry.
			for (Bundle bundle : FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles()) {
				if (parts[2].equals(bundle.getSymbolicName())) {
					URL entry = bundle.getEntry(parts[3]);
					return entry == null ? null : super.getResponse(entry.toString());
				}
			}
		}
		return null;
	}
}
