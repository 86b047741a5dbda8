package com.wm.lang.ns.resources;

import java.util.ListResourceBundle;

/**
 * Messages of refactoring (renaming nodes and fields where they are used).
 */
public class RefactorMessageBundle extends ListResourceBundle
{
	public Object[][] getContents()
	{
	    return contents;
	}

	/**
	 * No constants name these keys, so callers spell them out as "160.n".
	 */
	static final Object[][] contents = {
		{"160.1", "The reference was changed." },
		{"160.2", "The reference is in an expression or a set value and was not changed." },
		{"160.3", "The node that holds the reference could not be changed." }
		};
}
