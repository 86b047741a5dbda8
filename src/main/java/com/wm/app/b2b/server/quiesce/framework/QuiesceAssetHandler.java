package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

/**
 * The main interface for handling specific asset suspension & resuming during quiesce mode. This interface 
 * must be implemented for every Asset type(../profile/AssetType.java), to quiesce(stop) and resume 
 * them through the quiesce mode framework.
 *
 */
public interface QuiesceAssetHandler {
    /**
     * Stops the environment(asset) to transition into quiesce mode. 
     * 
     * @param status {@link IS_STATUS}
     * @return {@link QuiesceAssetHandlerReport} 
     */    
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS status);
		

    /**
     * Resumes/starts the environment(asset) to transition to active mode. 
     * 
     * @return {@link QuiesceAssetHandlerReport} 
     */
    public QuiesceAssetHandlerReport resumeAssets();
    
    
	/**
	 * Identifies the asset type would be used to bundle & submit the asset operation results.
	 * 
	 * @return {@link AssetType}
	 */
	public AssetType interestedAssetType();
}
