package com.webmethods.deployer.common.acdl;

/**
 * Stand-in for the deployer's descriptor (ACDL) constants: the application namespaces the
 * assets of a deployment belong to.
 */
public final class AcdlConstants {

	/** Base of the application namespaces. */
	public static final String APPLICATION_NS_BASE = "http://namespaces.zallador.com/acdl/application/";

	private AcdlConstants() {
	}

	/** The application namespaces; the name of each is also its folder in a repository. */
	public enum SAGApplicationNs {
		IS;

		/** The full namespace URI of the application. */
		public String getFullNs() {
			return APPLICATION_NS_BASE + name();
		}
	}
}
