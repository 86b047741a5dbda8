package com.webmethods.deployer.common.acdl;

/**
 * Stand-in for the deployer's descriptor (ACDL) utilities.
 */
public final class AcdlUtils {

	private AcdlUtils() {
	}

	/**
	 * Whether a reference target is an asset of the given application. A target is a
	 * component name, optionally qualified as {namespace}name; an unqualified name belongs to
	 * the application of the composite that holds the reference.
	 */
	public static boolean isNativeAsset(String target, AcdlConstants.SAGApplicationNs application) {
		if (target == null) {
			return false;
		}
		if (target.startsWith("{")) {
			int end = target.indexOf('}');
			return end > 0 && application.getFullNs().equals(target.substring(1, end));
		}
		return true;
	}
}
