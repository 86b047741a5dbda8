/*
 * Decides whether a namespace node may become an asset. When the CSAF setting is on, every node
 * qualifies. Otherwise a node qualifies only if it is null, or if neither its class nor its node
 * type name is in the unpublished lists.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.lang.Closure;
import com.zallador.util.CollectionExt;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSTrigger;

import java.util.Arrays;
import java.util.Collection;

public class CSAssetFactory extends AssetFactory
{
	
	public static final Collection<Class<? extends NSNode>> ALVISO_UNPUBLISHED_CLASSES = Arrays.asList(NSTrigger.class,
            NSSchema.class) ;
	public static final Collection<String> ALVISO_UNPUBLISHED_TYPES = Arrays.asList( 
			"ConnectionData", "AdapterRuntimeListener", "AdapterRuntimeNotification", "Document Part Holder",
			"Flat File Schema") ;
	

	/**
	 * Because && binds tighter than ||, a null node is accepted before any class or type test
	 * runs.
	 */
	@Override
	public boolean canCreateAsset( NSNode node,com.wm.app.b2b.server.Package pkg )
	{
		// if not aloviso, then allow asset creation
		return( APConfiguration.isCSAFEnabled() || (
			// if aloviso, check on unpublished asset types
			node == null || isPublishableClass(node.getClass()) && isPublishableType(node.getNodeTypeObj().getValue()) )
			) ;
	}

	
	private boolean isPublishableClass( Class<? extends NSNode> nodeCls )
	{
		// A listed class that equals nodeCls or is a supertype of it excludes the node, so
		// subclasses of NSTrigger or NSSchema are unpublishable too; a null from find means no
		// match.
		return CollectionExt.find(ALVISO_UNPUBLISHED_CLASSES,new Closure<Class<? extends NSNode>,Boolean>(){
			public Boolean invoke( Class<? extends NSNode> cls ){ return cls.isAssignableFrom(nodeCls) ; }
		}) == null ;
	}
	

	private boolean isPublishableType( String type ) { return ! ALVISO_UNPUBLISHED_TYPES.contains(type) ; }
		
}
