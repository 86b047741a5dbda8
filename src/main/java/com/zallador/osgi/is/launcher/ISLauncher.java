package com.zallador.osgi.is.launcher;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the server in the OSGi framework that hosts it: it keeps the bundle context that
 * OSGi service lookups use. Main runs the framework embedded and hands this activator the system
 * bundle's context; until the framework has started, getContext gives null.
 */
public class ISLauncher implements BundleActivator {

	/**
	 * Volatile, so threads other than the framework's see the context set in start and cleared in
	 * stop.
	 */
	private static volatile BundleContext context;

	/** The server's bundle context; null while no OSGi framework runs the server. */
	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) {
		// After stop, getContext gives null again.
		context = null;
	}
}
