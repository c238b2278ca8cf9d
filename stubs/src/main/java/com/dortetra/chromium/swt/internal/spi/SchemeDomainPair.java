/*
 * Stand-in for the embedded browser's SPI, which is the maker's product and not served: a scheme
 * and a domain that the browser claims.
 */
package com.dortetra.chromium.swt.internal.spi;

public final class SchemeDomainPair {

	private final String scheme;

	private final String domain;

	private SchemeDomainPair(String scheme, String domain) {
		this.scheme = scheme;
		this.domain = domain;
	}

	public static SchemeDomainPair of(String scheme, String domain) {
		return new SchemeDomainPair(scheme, domain);
	}

	public String getScheme() {
		return scheme;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return scheme + "://" + domain;
	}
}
