/*
 * Declares the service that keeps response handlers per scheme and domain along with the blocking
 * settings, and offers a static lookup of the registered instance.
 */
package com.dortetra.middleware.api;

import com.dortetra.middleware.api.handler.IResponseHandler;
import com.dortetra.middleware.api.handler.ResourceHandler;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public interface IMiddlewareService {

	void addResourceHandler(String schemeName, String domainName, IResponseHandler responseHandler);

	void removeResourceHandler(String schemeName, String domainName);

	/** Handlers keyed by scheme name and domain name joined with no separator. */
	Map<String, ResourceHandler> getResourceHandlers();

	void setBlockByDefault(boolean blockByDefault);

	void addAllowedDomain(String domain);

	/** The registered service, found with the context of this API's bundle, or null when there is none. */
	static IMiddlewareService findServiceReference() {
		// Needs this interface to come from a started bundle: FrameworkUtil gives null outside
		// OSGi, and getBundleContext gives null unless the bundle is starting, active or stopping.
		BundleContext ctx = FrameworkUtil.getBundle(IMiddlewareService.class).getBundleContext();
		// With several services registered, the highest ranking wins, and ties go to the lowest
		// service id.
		ServiceReference<IMiddlewareService> serviceReference = ctx.getServiceReference(IMiddlewareService.class);
		return serviceReference == null ? null : ctx.getService(serviceReference);
	}
}
