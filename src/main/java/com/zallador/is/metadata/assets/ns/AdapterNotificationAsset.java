/*
 * Treats an adapter runtime notification node as a routing-rule asset whose related assets come
 * from the node's namespace dependencies, each resolved in the current namespace. Services and
 * record types among them are reported as triggers and adapter connection nodes as connections,
 * while subscribes-to is always empty.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;

public class AdapterNotificationAsset extends RoutingRuleAsset {

	public static final String NSNODE_TYPE = "AdapterRuntimeNotification";


	public AdapterNotificationAsset(NSNode conn, com.wm.app.b2b.server.Package pkg) {
		super(conn, pkg);
	}


	
	@Override
	public AssetCategoryType getCategory()
	{
		return AssetCategoryType.OTHER;
	}
	
	@Override
	public ArrayList<Asset> getTriggersAssets(){
		ArrayList<Asset> triggersAssets = new ArrayList<Asset>();
		// A dependency that no longer resolves gives a null node and is skipped. Service assets
		// are built from the name with a null package and added once, as judged by the assets'
		// equals. Record nodes are added without that check, and other node types are ignored.
		NSReference[] references = this.getNode().getDependencies();
		if (references == null) {
		    return triggersAssets;
		}
        for (int r=0; r<references.length; r++) {
            NSReference dep = references[r];
            NSName nsName = dep.getReference();
            NSNode nsNode = Namespace.current().getNode(nsName);
            if (nsNode instanceof NSService) {
            	com.wm.app.b2b.server.Package svcPkg=null;
                NSServiceAsset svcAsset = new NSServiceAsset(nsName, svcPkg);
                if ((svcAsset != null) && !triggersAssets.contains(svcAsset)) {
                    triggersAssets.add(svcAsset);
                }
            } else if (nsNode != null) {
                NSType type = nsNode.getNodeTypeObj();
                String typeStr = type.getValue();
                if ("record".equals(typeStr)) {
                  NSRecordAsset doctypeAsset = new NSRecordAsset((NSRecord)nsNode, null);
                  triggersAssets.add(doctypeAsset);
                }
            }
        }
        return triggersAssets;
	}
	
	@Override
	public ArrayList<Asset> getSubscribesToAssets(){
		return new ArrayList<Asset>();

	}
	@Override
	public ArrayList<Asset> getConnectionsAssets()
	{
		ArrayList<Asset> connectionAssets = new ArrayList<Asset>();
		// Only dependencies whose node type is ConnectionData are kept. Each builds a new
		// AdapterConnectionAsset with a null package, which decodes the node's properties and
		// calls the adapter metadata service during construction.
		NSReference[] references = getNode().getDependencies();
		if (references != null) {
		    for (int i=0; i<references.length; i++) {
		        NSReference dep = references[i];
		        NSName nsName = dep.getReference();
		        NSNode nsNode = Namespace.current().getNode(nsName);
		        if (nsNode != null) {
	                NSType type = nsNode.getNodeTypeObj();
	                String typeStr = type.getValue();
	                if (AdapterConnectionAsset.NSNODE_TYPE.equals(typeStr)) {		
		        		com.wm.app.b2b.server.Package connPkg=null;
	                    AdapterConnectionAsset connectionAsset = new AdapterConnectionAsset(nsNode, connPkg);
	                    connectionAssets.add(connectionAsset);
	                }
		        }
		    }
		}
		return connectionAssets;
	}
	
	@Override
	public AssetType getType() {
		return AssetType.ADAPTER_NOTIFICATION;
	}
	
}
