/*
 * Keeps a static, thread-shared registry of DependencyResolver instances keyed by component type
 * and optional subtype. Each public method builds the key with getResolverName and then does one
 * map operation. A null component type yields no key, so lookups return null or false and
 * registering or unregistering does nothing.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.DependencyResolver;

import java.util.concurrent.ConcurrentHashMap;

public final class DependencyResolverMaster
{
	static final ConcurrentHashMap<String, Object> resolvers;
	static 
	{
		resolvers = new ConcurrentHashMap<String, Object>();
	}
	public static DependencyResolver getResolver(String componentType, String subType)
	{
		String resolverName = getResolverName(componentType, subType);
		if (null == resolverName)
		{
			return null;
		}
		return (DependencyResolver) resolvers.get(resolverName);
	}

	public static void registerResovler(String componentType, String subType, DependencyResolver factory)
	{
		String resolverName = getResolverName(componentType, subType);
		if (null == resolverName)
		{
			return;
		}

		// Replaces any resolver already held under the same key.
		resolvers.put(resolverName, factory);
	}
	
	public static boolean isResolverRegistered(String componentType, String subType){
		String resolverName = getResolverName(componentType, subType);
		if (null == resolverName)
		{
			return false;
		}

		return resolvers.containsKey(resolverName);
	}
	
	public static void unregisterResolver(String componentType, String subType)
	{
		String resolverName = getResolverName(componentType, subType);
		if (null == resolverName)
		{
			return;
		}
		resolvers.remove(resolverName);
	}
	
	/**
	 * Given ("adapter", "jdbc"), the key is "adapter_jdbc". Given ("adapter", null), it is
	 * "adapter", which a null subtype shares with the plain type.
	 */
	private static String getResolverName(String componentType, String subType)
	{
		String resolverName = null;
		if (null != componentType)
		{
			resolverName = componentType;
		}
		if (null != subType && null != resolverName)
		{
			resolverName = resolverName + '_' + subType;
		}
		return resolverName;
	}
}
