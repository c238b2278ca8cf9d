/*
 * One registration: the scheme, the domain and the handler that answers them, each set once in the
 * constructor and only read afterwards.
 */
package com.dortetra.middleware.api.handler;

public class ResourceHandler {

	private final String schemeName;

	private final String domainName;

	private final IResponseHandler responseHandler;

	public ResourceHandler(String schemeName, String domainName, IResponseHandler responseHandler) {
		this.schemeName = schemeName;
		this.domainName = domainName;
		this.responseHandler = responseHandler;
	}

	public String getSchemeName() {
		return schemeName;
	}

	public String getDomainName() {
		return domainName;
	}

	public IResponseHandler getResponseHandler() {
		return responseHandler;
	}
}
