/*
 * Exposes the middleware API by passing handler and allowed-domain calls through to the shared
 * collection manager that SCR injects. Only the block-by-default flag is kept on this component
 * itself.
 */
package com.dortetra.middleware.provider;

import com.dortetra.middleware.api.IMiddlewareService;
import com.dortetra.middleware.api.handler.IResponseHandler;
import com.dortetra.middleware.api.handler.ResourceHandler;

import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class MiddlewareServiceImpl implements IMiddlewareService {

	/**
	 * SCR fills this field before activation, so the delegating methods can rely on it being set.
	 */
	@Reference
	private MiddlewareCollectionManager middlewareManager;

	/**
	 * Starts false and stays on this component instance, not in the shared manager.
	 */
	private boolean blockByDefault;

	@Override
	public void addResourceHandler(String schemeName, String domainName, IResponseHandler responseHandler) {
		// Wraps the three values so the manager can build the scheme-plus-domain key from them.
		ResourceHandler resourceHandler = new ResourceHandler(schemeName, domainName, responseHandler);
		middlewareManager.addResourceHandler(resourceHandler);
	}

	@Override
	public void removeResourceHandler(String schemeName, String domainName) {
		middlewareManager.removeResourceHandler(schemeName, domainName);
	}

	@Override
	public Map<String, ResourceHandler> getResourceHandlers() {
		// Returns the manager's own map, so changes through it affect the registry directly.
		return middlewareManager.getResourceHandlers();
	}

	@Override
	public void setBlockByDefault(boolean blockByDefault) {
		this.blockByDefault = blockByDefault;
	}

	public boolean shouldBlockByDefault() {
		return blockByDefault;
	}

	@Override
	public void addAllowedDomain(String domain) {
		middlewareManager.addAllowedDomain(domain);
	}

}
