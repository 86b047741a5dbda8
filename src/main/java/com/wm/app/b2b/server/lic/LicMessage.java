/*
 * Looks up a licensing key name's display text in the licensing resource bundle, for labelling
 * component information.
 */
package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.server.BundleUtil;

import java.util.ResourceBundle;

public class LicMessage 
{

public static String getMessage(String key)
{
	ResourceBundle licBundle = BundleUtil.getBundle("com.wm.app.b2b.server.lic.resources.LicBundle");
	return BundleUtil.getString(licBundle, key);
}

}
