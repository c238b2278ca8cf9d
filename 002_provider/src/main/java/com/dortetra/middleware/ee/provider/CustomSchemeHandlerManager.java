/*
 * Bridges the middleware's registered resource handlers to the browser's scheme-handler interface.
 * The constructor looks up the middleware service. Only when it is a MiddlewareServiceImpl does it
 * keep the service and install a wrapping file name map; otherwise it prints the mismatch and the
 * service stays null. getRegisteredSchemes lists each resource handler's scheme and domain and
 * also registers default bundle and platform handlers. getSchemeHandler resolves a request to a
 * delegating handler, the rejecting handler, or null.
 */
package com.dortetra.middleware.ee.provider;

import com.dortetra.chromium.swt.internal.spi.SchemeDomainPair;
import com.dortetra.chromium.swt.internal.spi.SchemeHandler;
import com.dortetra.chromium.swt.internal.spi.SchemeHandlerManager;
import com.dortetra.middleware.api.IMiddlewareService;
import com.dortetra.middleware.api.handler.IResponseHandler;
import com.dortetra.middleware.api.handler.ResourceHandler;
import com.dortetra.middleware.ee.provider.handler.DefaultSchemesResponseHandler;
import com.dortetra.middleware.ee.provider.handler.DelegatingSchemeHandler;
import com.dortetra.middleware.ee.provider.handler.PlatformSchemeResponseHandler;
import com.dortetra.middleware.ee.provider.handler.RejectingSchemeHandler;
import com.dortetra.middleware.ee.provider.media.WebCommonsFileNameMap;
import com.dortetra.middleware.provider.MiddlewareCollectionManager;
import com.dortetra.middleware.provider.MiddlewareServiceImpl;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomSchemeHandlerManager implements SchemeHandlerManager {
	private static final String ERROR_PREFIX = CustomSchemeHandlerManager.class.getSimpleName();

    /**
     * One rejecting instance, which has no state, is shared by all managers and returned for every
     * blocked request.
     */
    private static final SchemeHandler REJECT_SCHEME_HANDLER = new RejectingSchemeHandler();

	private MiddlewareServiceImpl middlewareService;

	private MiddlewareCollectionManager middlewareCollectionManager = MiddlewareCollectionManager.getInstance();

	public CustomSchemeHandlerManager() {
		IMiddlewareService svc = IMiddlewareService.findServiceReference();

		if (svc instanceof MiddlewareServiceImpl) {
			middlewareService = (MiddlewareServiceImpl) svc;
			replaceCurrentFileNameMap();
		}
		else {
			System.err.printf("%s: %s. Expected: %s but found %s\n", ERROR_PREFIX, "Incompatible middleware service found",
					MiddlewareServiceImpl.class.getName(), svc == null ? "none" : svc.getClass().getName());
		}
	}

	@Override
	public List<SchemeDomainPair> getRegisteredSchemes() {
		List<SchemeDomainPair> schemeDomainData = new ArrayList<>();
		// With no compatible service nothing is registered and the returned list is empty.
		if (middlewareService != null) {
            for (ResourceHandler resourceHandler : middlewareCollectionManager.getResourceHandlers().values()) {
				schemeDomainData.add(SchemeDomainPair.of(resourceHandler.getSchemeName(), resourceHandler.getDomainName()));
			}

			addDefaultSchemeHandlers(schemeDomainData);
		}
		return schemeDomainData;
	}

	@Override
	public SchemeHandler getSchemeHandler(String scheme, String domain) {
        // Handlers are keyed by scheme and domain concatenated, e.g. scheme "app" and domain
        // "local" look up "applocal". A handler without a response handler falls through to the
        // blocking rules.
        ResourceHandler resourceHandler =
                middlewareCollectionManager.getResourceHandlers().get(scheme + domain);
        if (resourceHandler != null) {
			IResponseHandler responseHandler = resourceHandler.getResponseHandler();
            if (responseHandler != null) {
				return new DelegatingSchemeHandler(responseHandler);
			}
		}
		// when blocking by default, only allowed domains are let through
		if (middlewareService.shouldBlockByDefault()) {
            // Allowed domains must equal the request domain exactly; any other domain gets the
            // shared rejecting handler.
            for(String allowedDomain : middlewareCollectionManager.getAllowedDomains()) {
                if(allowedDomain.equals(domain)) {
                    return null;
                }
            }
            return REJECT_SCHEME_HANDLER;
		}
		// With blocking off, requests without a handler get null rather than a handler object.
		return null;
	}

	private void addDefaultSchemeHandlers(List<SchemeDomainPair> schemeDomainData) {
        Map<String, ResourceHandler> resourceHandlerMap = middlewareCollectionManager.getResourceHandlers();

		// Each block catches its own exceptions, so a failure with the bundle schemes still lets
		// the platform scheme be tried. A failure inside the loop skips that block's remaining
		// entries.
		try {
			SchemeDomainPair[] defaultSchemes = {
					SchemeDomainPair.of("bundleentry", ""), //$NON-NLS-1$
					SchemeDomainPair.of("bundleresource", "") //$NON-NLS-1$
			};

			DefaultSchemesResponseHandler handler = new DefaultSchemesResponseHandler();

			for (SchemeDomainPair scheme : defaultSchemes) {
				// With an empty domain the concatenated key is just the scheme, so a scheme
				// already registered with an empty domain is left as it is.
				if (!resourceHandlerMap.containsKey(scheme.getScheme())) {
						schemeDomainData.add(scheme);
					middlewareService.addResourceHandler(scheme.getScheme(), "", handler);
				}
			}
		} catch (Exception e) {
		}

		try {
			SchemeDomainPair platform = SchemeDomainPair.of("platform", ""); //$NON-NLS-1$
			if (!resourceHandlerMap.containsKey(platform.getScheme())) {
				schemeDomainData.add(platform);
				middlewareService.addResourceHandler(platform.getScheme(), "", new PlatformSchemeResponseHandler());
			}
		} catch (Exception e) {
		}

		// http and https are only listed, with no handler registered, so their requests reach the
		// blocking rules in getSchemeHandler.
		String[] standardSchemes = { "https", "http" };
		for (String scheme : standardSchemes) {
			if (!resourceHandlerMap.containsKey(scheme)) {
				schemeDomainData.add(SchemeDomainPair.of(scheme, ""));
			}
		}
	}

	private void replaceCurrentFileNameMap() {
		// The file name map is JVM-wide state used by every URLConnection caller. Each compatible
		// construction wraps whatever map is current, adding another layer.
		FileNameMap previous = URLConnection.getFileNameMap();
		URLConnection.setFileNameMap(new WebCommonsFileNameMap(previous));
	}

}
