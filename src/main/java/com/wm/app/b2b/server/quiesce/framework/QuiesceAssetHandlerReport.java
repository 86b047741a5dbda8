package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the final report when the asset completes per handler quiesce or resume operation. 
 * The structure of IData output of the report object will be,
 * <pre>
 * <code>
 * Key         type   description
 * 
 * type      String   Type of the asset which has been handled.
 * status    String   Indicates the status of this Asset Handler operation.  
 *                    Possible values are: SUCCESS, PARTIAL, FAILURE  
 *                    
 * message   String   1. Name of the Assets(comma seperated if more than one) which have failed during the 
 *                       Asset Handler operationl in case of status as {@link HandlerStatus#PARTIAL} 
 *                    2. In other cases it will indicates the Success or Failure message/cause.   
 *                    
 * </code>
 * </pre>
 *
 */
public class QuiesceAssetHandlerReport {
	/**
	 * Must be non-null before getData is called, since getData calls toString on it.
	 */
	private AssetType type;
	private HandlerStatus hStatus;
    private List<Asset> failedAssets;
	private String causeForFailure;
	private String successMessage;
	/**
	 * Leaves the status null, which getData reports as SUCCESS unless a setter or addFailedAsset
	 * runs first.
	 */
	public QuiesceAssetHandlerReport(AssetType assetType) {
		this.type = assetType;
	}

	/**
	 * Starts as SUCCESS. Callers that catch a handler exception pass an empty message and then
	 * call setStatusFailure.
	 */
	public QuiesceAssetHandlerReport(AssetType assettype,
			String successMessage) {
		this.type = assettype;
		this.hStatus = HandlerStatus.SUCCESS;
		this.successMessage = successMessage;
	}

	public void setStatusSuccess() {
		this.hStatus = HandlerStatus.SUCCESS;
	}

	/**
	 * Keeps the given list itself, so later changes to it show up in the report and in
	 * addFailedAsset.
	 */
	public void setStatusPartial(List<Asset> failedAssets) {
		this.failedAssets = failedAssets;
		this.hStatus = HandlerStatus.PARTIAL;
	}
	
    /**
     * Any single failed asset turns the status to PARTIAL, even after setStatusSuccess. The list
     * is created on the first add.
     */
    public void addFailedAsset(Asset failedAsset) {
    	this.hStatus = HandlerStatus.PARTIAL;
    	if(this.failedAssets == null) {
    		this.failedAssets = new ArrayList<Asset>();
    	}
    	this.failedAssets.add(failedAsset);
    }
	
	/**
	 * Does not clear the failed assets; getData ignores them when the status is FAILURE.
	 */
	public void setStatusFailure(String reason) {
		this.hStatus = HandlerStatus.FAILURE;
		this.causeForFailure = reason;
	}
	
	public HandlerStatus getHandlerStatus() {
		return this.hStatus;
	}				
	
	public List<Asset> getFailedAssets() {
		return this.failedAssets;
	}	

	public String getFailureCause() {
		return this.causeForFailure;
	}
	
	public String getSuccessMessage() {
		return this.successMessage;
	}	
	
	public AssetType getReportType() {
		return this.type;
	}		
		
	/**
	 * Builds the IData with the keys type, status and message, in that order. A null status is
	 * stored as SUCCESS here, so this call changes the report.
	 */
	public IData getData(){
		String msg = "";
		
		if(hStatus == null) {
			hStatus = HandlerStatus.SUCCESS;
		}
		switch( hStatus ){
			case SUCCESS:
				msg = successMessage;
			// Joins failed asset names with commas and no spaces. For example, assets A and B give
			// "A,B", and with no prior message the first name is used without a comma.
			case PARTIAL:
				if (failedAssets != null) {
					for(Asset asset : failedAssets){
						if (msg != null && msg.length() > 0) {
							msg = msg + "," + asset.getAssetName();
						} else {
							msg = asset.getAssetName();
						}
					}
				}
				break;
			// The message may be null if the failure reason was null, for example an exception
			// without a message.
			case FAILURE:
				msg = causeForFailure;
				break;
			default:
				break;
		}
		IData report = IDataFactory.create();
		IDataCursor c = report.getCursor();
		// Uses the description from the asset type map when one exists, otherwise the enum name.
		String assetDescription = Asset.getAssetTypeMap().get(this.type.toString());
		if (assetDescription != null) {
			c.insertAfter("type", assetDescription);
		} else {
			c.insertAfter("type", this.type.toString());
		}
		c.insertAfter("status", hStatus.toString());		
		c.insertAfter("message", msg);
		return report;
	}	
}
