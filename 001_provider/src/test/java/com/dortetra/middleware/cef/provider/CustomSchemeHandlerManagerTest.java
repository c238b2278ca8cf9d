package com.dortetra.middleware.cef.provider;

import static org.junit.Assert.assertEquals;

import com.dortetra.chromium.swt.StandInBrowser;
import com.dortetra.chromium.swt.internal.spi.SchemeDomainPair;
import com.dortetra.chromium.swt.internal.spi.SchemeHandlerManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.framework.launch.Framework;

/**
 * Runs the jobs through the stand-in browser, with the providers as bundles in a real framework.
 * The test stands for the application, which reaches the service in its bundle by reflection.
 */
public class CustomSchemeHandlerManagerTest {

	/**
	 * API types are named by string and loaded through the middleware bundle, so the proxies
	 * implement the classes that the service itself uses.
	 */
	private static final String API = "com.dortetra.middleware.api.";

	private static final String XML = "OSGI-INF/com.dortetra.middleware.provider.MiddlewareServiceImpl.xml";

	private static final String LISTED = "[app://ui, bundleentry://, bundleresource://, platform://, https://, http://]";

	private Framework framework;

	private Bundle middleware;

	private Object service;

	private SchemeHandlerManager manager;

	private List<SchemeDomainPair> pairs;

	@Before
	public void launch() throws Exception {
		// target/classes is appended as one more bundle path, after the paths in
		// target/bundles.txt.
		framework = StandInBrowser.launch(Files.readString(Path.of("target/bundles.txt")) + File.pathSeparator + "target/classes");
		// The lookup is by class name, so the highest-ranked service under that name is taken, and
		// its registering bundle is then used to load types and read files.
		ServiceReference<?> reference = framework.getBundleContext().getServiceReference(API + "IMiddlewareService");
		middleware = reference.getBundle();
		service = framework.getBundleContext().getService(reference);
		// The supplier runs on every call, so each request gets a fresh, unread stream; a single
		// shared stream would be empty after the first read.
		Object body = proxy(API + "handler.IResponseHandler", () -> new ByteArrayInputStream("body".getBytes()));
		call("addResourceHandler", "app", "ui", body);
	}

	@After
	public void stop() throws Exception {
		StandInBrowser.stop(framework);
	}

	/**
	 * Every method of the proxy, whatever its name or arguments, returns what answer supplies at
	 * that moment.
	 */
	private Object proxy(String type, Supplier<Object> answer) throws Exception {
		Class<?> api = middleware.loadClass(type);
		return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> answer.get());
	}

	/**
	 * Methods are matched by name alone, and every public method with that name is invoked;
	 * Method.invoke unwraps boxed arguments such as true to fit a boolean parameter.
	 */
	private void call(String name, Object... args) throws Exception {
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.invoke(service, args);
			}
		}
	}

	/**
	 * The claimed list is read only here, so handlers added or removed later leave it unchanged
	 * until open is called again.
	 */
	private void open(String provider) {
		manager = StandInBrowser.manager(framework, provider);
		pairs = manager.getRegisteredSchemes();
	}

	private String show(String url) throws Exception {
		return StandInBrowser.load(manager, pairs, url);
	}

	/**
	 * Expected tail for the served XML file: its type, then the exact bytes of the entry.
	 */
	private String file() throws Exception {
		return ": application/xml\n" + new String(middleware.getEntry(XML).openStream().readAllBytes());
	}

	@Test
	public void servesRegisteredHandlerWithWebTypes() throws Exception {
		open("001");
		assertEquals("app://ui/a.css: text/css\nbody", show("app://ui/a.css"));
		assertEquals("app://ui/a.js: text/javascript\nbody", show("app://ui/a.js"));
		// Outside the table: the answer of the map that was there before
		assertEquals("app://ui/a.txt: text/plain\nbody", show("app://ui/a.txt"));
	}

	@Test
	public void removedHandlerIsNotServed() throws Exception {
		open("002");
		assertEquals("app://ui/a.html: text/html\nbody", show("app://ui/a.html"));
		call("removeResourceHandler", "app", "ui");
		assertEquals("app://ui/a.html: nothing answers", show("app://ui/a.html"));
	}

	@Test
	public void cefListsRegisteredThenDefaultSchemes() {
		open("001");
		assertEquals(LISTED, pairs.toString());
	}

	@Test
	public void eeListsSchemesOnlyFromItsOwnService() throws Exception {
		open("002");
		assertEquals(LISTED, pairs.toString());
		// At ranking 1, this proxy is found ahead of any service left at the default ranking 0,
		// and its getters all return null.
		middleware.getBundleContext().registerService(API + "IMiddlewareService", proxy(API + "IMiddlewareService", () -> null),
				FrameworkUtil.asDictionary(Map.of(Constants.SERVICE_RANKING, 1)));
		open("002");
		assertEquals("[]", pairs.toString());
		// No service at all
		framework.getBundleContext().registerService(FindHook.class,
				(context, name, filter, all, found) -> found.removeIf(r -> (API + "IMiddlewareService").equals(name)), null);
		// The hook drops every reference found under the service name, so lookups come back empty
		// and the manager is expected to claim nothing, not even the default schemes.
		open("002");
		assertEquals("[]", pairs.toString());
	}

	@Test
	public void servesBundleFilesAndDeclinesMissingOnes() throws Exception {
		open("001");
		// In Equinox, getEntry gives a bundleentry URL and getResource gives a bundleresource URL
		// for the same file, so both default schemes are tried.
		String entry = middleware.getEntry(XML).toString();
		String resource = middleware.getResource(XML).toString();
		assertEquals(entry + file(), show(entry));
		assertEquals(resource + file(), show(resource));
		// The path with x appended names no file, so a handler exists but declines, and the
		// request is rejected instead of being left to the browser.
		assertEquals(entry + "x: rejected", show(entry + "x"));
	}

	@Test
	public void servesPlatformUrlsOfKnownBundlesOnly() throws Exception {
		open("001");
		// The URI has no host, so it matches the platform pair, whose domain is empty; the test
		// expects 003_provider as the middleware bundle's symbolic name.
		assertEquals("platform:/plugin/003_provider/" + XML + file(), show("platform:/plugin/003_provider/" + XML));
		assertEquals("platform:/plugin/nobody/a.html: rejected", show("platform:/plugin/nobody/a.html"));
		assertEquals("platform:/plugin/003_provider/a.html: rejected", show("platform:/plugin/003_provider/a.html"));
	}

	@Test
	public void eeBlocksDomainsNeitherRegisteredNorAllowed() throws Exception {
		call("setBlockByDefault", true);
		call("addAllowedDomain", "ok.example");
		open("002");
		assertEquals("https://evil.example/: rejected", show("https://evil.example/"));
		// A rejected result means the manager gave a handler that declined; an allowed domain gets
		// no handler and is left to the browser.
		assertEquals("https://ok.example/: the browser loads the page itself", show("https://ok.example/"));
		assertEquals("app://ui/a.css: text/css\nbody", show("app://ui/a.css"));
		// No call to open follows, so the same manager is used, and the flag is expected to be
		// read at each request.
		call("setBlockByDefault", false);
		assertEquals("https://evil.example/: the browser loads the page itself", show("https://evil.example/"));
	}
}
