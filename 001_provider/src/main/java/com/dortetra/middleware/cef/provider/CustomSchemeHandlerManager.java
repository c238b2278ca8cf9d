/*
 * Builds the list of scheme/domain pairs the embedded browser should intercept, and hands out a
 * handler for each, using the resource handler map of an OSGi middleware service. The service is
 * looked up once when the instance is created. Listing schemes also registers handlers for
 * bundleentry, bundleresource and platform in that service, so getSchemeHandler can find them
 * later. Construction also wraps the JVM-wide file name map that URLConnection uses to guess
 * content types.
 */
package com.dortetra.middleware.cef.provider;

import com.dortetra.chromium.swt.internal.spi.SchemeDomainPair;
import com.dortetra.chromium.swt.internal.spi.SchemeHandler;
import com.dortetra.chromium.swt.internal.spi.SchemeHandlerManager;
import com.dortetra.middleware.api.IMiddlewareService;
import com.dortetra.middleware.api.handler.IResponseHandler;
import com.dortetra.middleware.api.handler.ResourceHandler;
import com.dortetra.middleware.ee.provider.handler.DefaultSchemesResponseHandler;
import com.dortetra.middleware.ee.provider.handler.DelegatingSchemeHandler;
import com.dortetra.middleware.ee.provider.handler.PlatformSchemeResponseHandler;
import com.dortetra.middleware.ee.provider.media.WebCommonsFileNameMap;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class CustomSchemeHandlerManager implements SchemeHandlerManager {

	/**
	 * Field initializers run before the constructor body, so the service is fetched once per
	 * instance and may be null.
	 */
	private IMiddlewareService middlewareService = getMiddlewareService();
	
	public CustomSchemeHandlerManager() {

		// Replace FileNameMap with a custom one
		replaceCurrentFileNameMap();
	}

	@Override
	public List<SchemeDomainPair> getRegisteredSchemes() {

		List<SchemeDomainPair> schemeDomainData = new ArrayList<>();
		
        if(middlewareService != null) {
	
			// Get Registered Scheme/domains
			for (ResourceHandler resourceHandler : middlewareService.getResourceHandlers().values()) {
	
				schemeDomainData
						.add(SchemeDomainPair.of(resourceHandler.getSchemeName(), resourceHandler.getDomainName()));
	
			}
        }
        
		// Add default schemes
		addDefaultSchemeHandlers(schemeDomainData);

		return schemeDomainData;
	}

	@Override
	public SchemeHandler getSchemeHandler(String scheme, String domain) {
		
		// Lookup key is scheme and domain joined with no separator, for example "bundleentry" plus
		// "" gives "bundleentry".
		ResourceHandler resourceHandler = middlewareService.getResourceHandlers().get(scheme + domain);
		
		if(resourceHandler != null) {

			IResponseHandler responseHandler = resourceHandler.getResponseHandler();
			
			if(responseHandler != null) {
				
				return new DelegatingSchemeHandler(responseHandler);
			}
		}
		
		// Returned for unknown pairs and for handlers without a response handler, such as the http
		// and https entries that are listed but not registered.
		return null;

	}

	private void addDefaultSchemeHandlers(List<SchemeDomainPair> schemeDomainData) {
		try {
			
			SchemeDomainPair[] defaultSchemes = new SchemeDomainPair[] {SchemeDomainPair.of("bundleentry", ""),
					SchemeDomainPair.of("bundleresource", "") } ;

			DefaultSchemesResponseHandler handler = new DefaultSchemesResponseHandler();

			Map<String, ResourceHandler> resourceHandlerMap = middlewareService.getResourceHandlers();
			
			// Register default scheme handlers to bundle internal
			for (SchemeDomainPair scheme : defaultSchemes) {
				
				// Only the scheme is checked, which equals the map key scheme + domain because
				// these defaults use an empty domain.
				if (resourceHandlerMap.containsKey(scheme.getScheme())) {
					continue;
				}

				schemeDomainData.add(scheme);

				// Every default scheme shares one handler instance.
				middlewareService.addResourceHandler(scheme.getScheme(), "", handler);
			}

			
			// Register platform scheme handler
			SchemeDomainPair platform = SchemeDomainPair.of("platform", "");

			if (!resourceHandlerMap.containsKey(platform.getScheme())) {
				schemeDomainData.add(platform);

				middlewareService.addResourceHandler(platform.getScheme(), "", new PlatformSchemeResponseHandler());
			}


			// Add standard schemes that have no registered handler
			String[] standardSchemes = new String[] { "https", "http" };

			for (String scheme : standardSchemes) {
				
				if (resourceHandlerMap.containsKey(scheme)) {
					continue;
				}
				
				// Listed only, with no handler attached.
				schemeDomainData.add(SchemeDomainPair.of(scheme, ""));
			}

		} catch (Exception e) {
			
		}
	}

	private void replaceCurrentFileNameMap() {
		FileNameMap previous = URLConnection.getFileNameMap();
		// The setting is global, so each new instance wraps whatever map is current, nesting
		// wrappers.
		URLConnection.setFileNameMap(new WebCommonsFileNameMap(previous));

	}

	private IMiddlewareService getMiddlewareService() {
		
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		BundleContext ctx = bundle.getBundleContext();

		// OSGi returns no context when the bundle is not starting, active or stopping.
		if(ctx != null) {
			
			ServiceReference<IMiddlewareService> serviceReference = ctx.getServiceReference(IMiddlewareService.class);
			
			if(serviceReference != null) {
				
				// The service is obtained but never released here.
				return ctx.getService(serviceReference);
			}
		}
		
		return null;
	}

}
