package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSReference;

/**
 * Allows for custom resolution of dependency relationships
 *
 * @see DependencyResolverPlugin
 */
public interface DependencyResolver
{
	/**
	 * Type and subtype of the namespace nodes this resolver handles.
	 */
	String getNSType();
	String getNSSubType();
	/**
	 * Given a source object and its found references, returns the references to report.
	 */
	NSReference[] getReferenceInfo (Object source, NSReference[] references);
}
