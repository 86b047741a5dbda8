package com.zallador.is.assets.resources;

import com.wm.util.B2BListResourceBundle;

public class AssetExceptionMessages extends B2BListResourceBundle {

	/**
	 * Keys and texts must match the Message constants in AssetExceptionBundle.
	 */
	private final static Object[][] CONTENTS = {
			{"ISS.0157.0001", "Package ''{0}'' is not loaded"},
			{"ISS.0157.0002", "Package ''{0}'' does not exist"},
			{"ISS.0157.0003", "A value must be specified for either 'packages' or 'assets'"} };

	@Override
	public String getProdGroup() {
		return "ISS";
	}

	@Override
	public String getProdComponent() {
		return "";
	}

	@Override
	public int getFacility() {
		// Matches the 0157 in the message ids, as the group "ISS" matches their prefix.
		return 157;
	}

	@Override
	public Object[][] getContents() {
		return CONTENTS;
	}

}
