/*
 * Models a named, typed asset with separate physical and logical status fields, both disabled
 * unless given. It also keeps one static map from each asset type's name to a display string read
 * from a resource bundle. equals compares name and type; hashCode uses the name alone, so assets
 * that are equal also hash equally.
 */
package com.wm.app.b2b.server.quiesce.framework.profile;

import java.util.HashMap;
import java.util.ResourceBundle;

/**
* 
* Root Asset class implemented by all the physical assets
*
*/

public class Asset {

	protected String name;
	protected AssetType type;

	/**
	 * These defaults stay in effect when the two-argument constructor is used.
	 */
	protected AssetStatus physicalStatus = AssetStatus.PHYSICALLY_DISABLED;
	protected AssetStatus logicalStatus = AssetStatus.LOGICALLY_DISABLED;

	private static HashMap<String, String> assetTypeMap = new HashMap<String, String>();

	static {
		// The map is filled once, when the class loads; a missing bundle or key throws
		// MissingResourceException during class initialization.
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		// Keys are enum constant names from toString, e.g. "PORT".
		assetTypeMap.put(AssetType.PORT.toString(), bundle.getString("145.30"));
		assetTypeMap.put(AssetType.SCHEDULED_TASK.toString(),bundle.getString("145.31"));
		assetTypeMap.put(AssetType.JMS_CONNECTION_ALIAS.toString(),bundle.getString("145.32"));		
		assetTypeMap.put(AssetType.WM_MESSAGING_ALIAS.toString(),bundle.getString("145.33"));		
		assetTypeMap.put(AssetType.GD.toString(),bundle.getString("145.34"));
		assetTypeMap.put(AssetType.PACKAGE.toString(),bundle.getString("145.35"));
		assetTypeMap.put(AssetType.CLUSTER.toString(),bundle.getString("145.36"));
	}

	// Constructor with initial statuses
	public Asset (String assetname, AssetType assettype, AssetStatus physicalstatus, AssetStatus logicalstatus) {
		this.name = assetname;
		this.type = assettype;
		this.physicalStatus = physicalstatus;
		this.logicalStatus = logicalstatus;
	}

	//	Constructor for all other asset types
	public Asset (String assetname, AssetType assettype) {
		this.name = assetname;
		this.type = assettype;
	}

	/**
	 * For example, name "p1" with type PORT gives "p1#PORT".
	 */
	public String toString() {
		return this.name + "#" + this.type;
	}

	public AssetType getAssetType (){
		return this.type;
	}

	public String getAssetName() {
		return this.name;
	}
	
	public void setLogicalStatus (AssetStatus logicalstatus) {
		this.logicalStatus = logicalstatus;
	}

	public void setPhysicalStatus (AssetStatus physicalstatus) {
		this.physicalStatus = physicalstatus;
	}

	public AssetStatus getLogicalStatus() {
		
		// A null status, e.g. one set to null through the setter, reads as disabled.
		if (logicalStatus != null)
			return this.logicalStatus;
		else
			return AssetStatus.LOGICALLY_DISABLED;
	}
	
	public AssetStatus getPhysicalStatus() {
	
		if (physicalStatus != null)
			return this.physicalStatus;
		else
			return AssetStatus.PHYSICALLY_DISABLED;
	}
	
	public boolean isLogicallyEnabled() {
	
		// A null status counts as not enabled.
		if (logicalStatus != null)
			return this.logicalStatus.equals(AssetStatus.LOGICALLY_ENABLED);
		else
			return false;
	}
	
	public boolean isPhysicallyEnabled () {

		if (physicalStatus != null)
			return this.physicalStatus.equals(AssetStatus.PHYSICALLY_ENABLED);
		else
			return false;
	}
	
	public boolean equals (Object asset) {

		boolean isEqual = false;

		if (asset instanceof Asset) {

			Asset other = (Asset)asset;
			// A null name or type on this asset makes it unequal to everything, including itself.
			if (this.type != null && this.type.equals(other.getAssetType()) && this.name != null && this.name.equals(other.getAssetName()))
				isEqual = true;
		}

		return isEqual;
	}

	@Override
	public int hashCode() {

		return name.hashCode();
	}

	public static HashMap<String, String> getAssetTypeMap() {
			
			// Returns the shared static map itself, so changes made by a caller are seen by every
			// user of the map.
			return assetTypeMap;
		}
	
}
