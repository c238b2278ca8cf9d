/*
 * Stand-in for the embedded browser's SPI, which is the maker's product and not served: tells the
 * browser which schemes to claim and which handler answers a request.
 */
package com.dortetra.chromium.swt.internal.spi;

import java.util.List;

public interface SchemeHandlerManager {

	List<SchemeDomainPair> getRegisteredSchemes();

	SchemeHandler getSchemeHandler(String scheme, String domain);
}
