package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message table for alias list and NT Challenge Response keys. Keys follow the same unique string
 * rule as the other bundle, and values are MessageFormat patterns. Entry "87.0" holds the language
 * of this bundle's locale, and a translated bundle would supply its own value.
 */
public class WmWin32MsgBundle extends ListResourceBundle
{
	/**
	 * Return message bundle contents
	 */
	protected Object [][] getContents()
	{
		// Read once by ListResourceBundle when the bundle first loads.
		return contents;
	}

	/**
	 * Rows are {key, pattern}, and neither may be null. The texts for 87.4 and 87.6 are identical
	 * but stay under separate keys.
	 */
	final static Object[][] contents = {
		// aliasList
		{ "75.1" , "{0}"}, // generic debug, trace and error message

		{ "75.2" , "Error loading alias list: {0}"},		// error ...
		{ "75.3" , "Error saving alias list: {0}"},		 // error ...
		{ "75.4" , "Error removing alias list: {0}"},	   // error ...

		{ "75.9998" , "Unable to extract the password associated with the alias: {0}"}, // alias


		// NT Challenge Response

		// language of the locale of this bundle
		{ "87.0" , "en" },

		{ "87.1" , "failed to load native libraries, NT Challenge Response cannot be used"},
		{ "87.2" , "Native libraries loaded to support NT Challenge Response"},
		{ "87.3" , "Initialization failed: {0}"}, // err
		{ "87.4" , "Could not properly acquire state information for NT challenge response"},
		{ "87.5" , "Acquired state information for NT Challenge Response, handle({0})"}, // handle
		{ "87.6" , "Could not properly acquire state information for NT challenge response"},
		{ "87.7" , "Processing NT challenge, handle({0})"}, // handle
		{ "87.8" , "Problem processing NT challenge: {0}"}, // err
		{ "87.9" , "Authorization failed NT Challenge Response negotiation"},

	};


}
