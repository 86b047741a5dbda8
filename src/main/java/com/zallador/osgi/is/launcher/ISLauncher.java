package com.zallador.osgi.is.launcher;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the server's bundle when the server runs inside an OSGi framework: it keeps the
 * bundle context that OSGi service lookups use. When the server is started on its own (by
 * Main) no framework runs, no bundle is started, and getContext gives null.
 */
public class ISLauncher implements BundleActivator {

	private static volatile BundleContext context;

	/** The server bundle's context; null when no OSGi framework runs the server. */
	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) {
		context = null;
	}
}
