/*
 * Holds the single shared registry of resource handlers and allowed domains for the provider
 * bundle, registered with SCR as a service of its own class. Handlers are stored under a key made
 * from scheme plus domain, and both collections are handed out directly rather than copied, so
 * callers read and change the live state.
 */
package com.dortetra.middleware.provider;

import com.dortetra.middleware.api.handler.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;

@Component(service = MiddlewareCollectionManager.class)
public class MiddlewareCollectionManager {

	/**
	 * Keyed by scheme and domain joined with no separator, so a later handler with the same pair
	 * replaces the earlier one.
	 */
	private Map<String, ResourceHandler> resourceHandlers = new HashMap<String, ResourceHandler>();

	private List<String> allowedDomains = new ArrayList<String>();

	/** The one instance that SCR created and registered, which MiddlewareServiceImpl is given too. */
	public static MiddlewareCollectionManager getInstance() {
		BundleContext ctx = FrameworkUtil.getBundle(MiddlewareCollectionManager.class).getBundleContext();
		// Resolves the registered service through this bundle's context.
		return ctx.getService(ctx.getServiceReference(MiddlewareCollectionManager.class));
	}

	public void addResourceHandler(ResourceHandler resourceHandler) {
		// Scheme "https" with domain "a" gives key "httpsa", the same key as scheme "http" with
		// domain "sa".
		String key = resourceHandler.getSchemeName() + resourceHandler.getDomainName();
		resourceHandlers.put(key, resourceHandler);
	}

	public void removeResourceHandler(String schemeName, String domainName) {
		String key = schemeName + domainName;
		resourceHandlers.remove(key);
	}

	public Map<String, ResourceHandler> getResourceHandlers() {
		return this.resourceHandlers;
	}

	public void addAllowedDomain(String domain) {
		// Plain list append, so adding a domain twice keeps both entries.
		allowedDomains.add(domain);
	}

	public List<String> getAllowedDomains() {
		return this.allowedDomains;
	}
}
