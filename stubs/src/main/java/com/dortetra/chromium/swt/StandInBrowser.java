/*
 * Stand-in for the embedded browser, which is the maker's product and not served. It does the
 * host's part and no more: it launches Equinox with the given bundles, loads the provider's
 * SchemeHandlerManager, and routes each URL to it as the browser does. It renders and fetches
 * nothing.
 *
 * Usage: StandInBrowser <provider, 001 or 002> <bundle paths> <url>...
 */
package com.dortetra.chromium.swt;

import com.dortetra.chromium.swt.internal.spi.SchemeDomainPair;
import com.dortetra.chromium.swt.internal.spi.SchemeHandler;
import com.dortetra.chromium.swt.internal.spi.SchemeHandlerManager;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;

public class StandInBrowser {

	public static void main(String[] args) throws Exception {
		Framework framework = launch(args[1]);
		try {
			SchemeHandlerManager manager = manager(framework, args[0]);
			List<SchemeDomainPair> pairs = manager.getRegisteredSchemes();
			System.out.println("claims " + pairs);
			for (int i = 2; i < args.length; i++) {
				System.out.println(load(manager, pairs, args[i]));
			}
		} finally {
			stop(framework);
		}
	}

	/** Starts Equinox in a new storage folder and installs and starts each bundle in place. */
	public static Framework launch(String bundlePaths) throws Exception {
		Map<String, String> config = Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("browser").toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SchemeHandlerManager.class.getPackageName());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		List<Bundle> bundles = new ArrayList<>();
		for (String path : bundlePaths.split(File.pathSeparator)) {
			bundles.add(framework.getBundleContext().installBundle("reference:" + new File(path).toURI()));
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return framework;
	}

	public static void stop(Framework framework) throws Exception {
		Path storage = Path.of(framework.getBundleContext().getProperty(Constants.FRAMEWORK_STORAGE));
		framework.stop();
		framework.waitForStop(0);
		try (var files = Files.walk(storage)) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	/** Loads the manager that the provider bundle lists as its SchemeHandlerManager service. */
	public static SchemeHandlerManager manager(Framework framework, String provider) {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (bundle.getSymbolicName().startsWith(provider)) {
				ClassLoader loader = bundle.adapt(BundleWiring.class).getClassLoader();
				return ServiceLoader.load(SchemeHandlerManager.class, loader).iterator().next();
			}
		}
		throw new IllegalArgumentException("No provider bundle " + provider);
	}

	/** Routes one URL by the browser's rule and tells what the browser would show. */
	public static String load(SchemeHandlerManager manager, List<SchemeDomainPair> pairs, String url) throws Exception {
		URI uri = URI.create(url);
		String scheme = uri.getScheme();
		String host = uri.getHost() == null ? "" : uri.getHost();
		boolean web = scheme.equals("http") || scheme.equals("https");
		boolean claimed = false;
		boolean byHost = web;
		for (SchemeDomainPair pair : pairs) {
			if (pair.getScheme().equals(scheme)) {
				claimed |= pair.getDomain().isEmpty() || pair.getDomain().equals(host);
				byHost |= !pair.getDomain().isEmpty();
			}
		}
		SchemeHandler handler = claimed ? manager.getSchemeHandler(scheme, byHost ? host : "") : null;
		if (handler == null) {
			return url + (web ? ": the browser loads the page itself" : ": nothing answers");
		}
		if (!handler.processRequest(url, "GET", new HashMap<>())) {
			return url + ": rejected";
		}
		Map<String, String> headers = new HashMap<>();
		try (InputStream body = handler.getResponseData(headers)) {
			String contentType = headers.get("Content-Type");
			return url + ": " + contentType + "\n" + new String(body.readAllBytes(), handler.getDefaultCharset(contentType));
		}
	}
}
