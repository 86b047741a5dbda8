/*
 * Holds the denial-of-service limits of a gateway rule and converts them to and from IData. These
 * cover the limit mode, the in-progress and per-interval request counts, the action taken on
 * excess, a block interval and a list of trusted CIDR ranges. setIData parses the comma-separated
 * ranges into both a normalised string and a set of CIDRRange objects, then reads the numeric
 * limits, enforcing a minimum of 1 only when the filter is enabled. getIData writes the numbers
 * back as strings, clone copies every field, and isDefault reports a filter whose four numbers are
 * all zero.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.CIDRRange;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

import java.util.HashSet;

public class DenialOfServiceFilter extends EnterpriseGatewayFilter implements Cloneable {
	private String		limitBy;
	private int			maxRequestsInInterval;
	private int			maxRequestInterval;
	private int			maxRequestInProgress;	
	private String		action;
	private int			blockInterval;

	public DenialOfServiceFilter(String name, EnterpriseGatewayRule parentRule) {
		super(name, parentRule);
	}
    /**
     * The comma-joined, trimmed form of trustedIPRangeSet; setIData keeps the two consistent, but
     * these setters assign each one on its own.
     */
    private String       trustedIPRange = "";
	
	private HashSet<CIDRRange> trustedIPRangeSet = new HashSet<CIDRRange>(0);
	
	
	public HashSet<CIDRRange> getTrustedIPRangeSet() {
		return trustedIPRangeSet;
	}

	public void setTrustedIPRangeSet(HashSet<CIDRRange> trustedIPRangeSet) {
		this.trustedIPRangeSet = trustedIPRangeSet;
	}

	public void setTrustedIPRange(String trustedIPRange) {
		this.trustedIPRange = trustedIPRange;
	}
	
	public String getTrustedIPRange() {
		return trustedIPRange;
	}

	public String getLimitBy() {
		return limitBy;
	}

	public void setLimitBy(String limitBy) {
		this.limitBy = limitBy;
	}

	public int getMaxRequestsInInterval() {
		return maxRequestsInInterval;
	}

	public void setMaxRequestsInInterval(int maxRequestInInterval) {
		this.maxRequestsInInterval = maxRequestInInterval;
	}

	public int getMaxRequestInterval() {
		return maxRequestInterval;
	}

	public void setMaxRequestInterval(int maxRequestInterval) {
		this.maxRequestInterval = maxRequestInterval;
	}

	public int getMaxRequestInProgress() {
		return maxRequestInProgress;
	}

	public void setMaxRequestInProgress(int maxRequestInProgress) {
		this.maxRequestInProgress = maxRequestInProgress;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getBlockInterval() {
		return blockInterval;
	}

	public void setBlockInterval(int blockInterval) {
		this.blockInterval = blockInterval;
	}

    @Override
    public void setIData(IData idata) throws ValidationException 
    {
    	super.setIData(idata);
    	IDataMap iDataMap = new IDataMap(idata);
    	setEnabled(iDataMap.getAsBoolean("isDOSEnabled"));
    	limitBy = iDataMap.getAsString("limitBy");
    	// Both the set and the string are built in temporaries so a bad entry leaves the old set
    	// and string in place.
    	String ipRangeList = iDataMap.getAsString("trustedIPRange","");
   	 	String[] trustedIPRanges;
   	 	String tempTrustedIPRange = "";
   	 	HashSet<CIDRRange> tempTrustedIPRangeSet = new HashSet<CIDRRange>(0);
   	 	if(!ipRangeList.isEmpty()){
   	 		trustedIPRanges = ipRangeList.split(",");
   	 		tempTrustedIPRangeSet = new HashSet<CIDRRange>(trustedIPRanges.length);
   	 		for(String ipRange : trustedIPRanges){
   	    		try {
   	    			CIDRRange range = new CIDRRange(ipRange.trim());
   	    			tempTrustedIPRangeSet.add(range);
   	    			tempTrustedIPRange += ipRange.trim() + ",";
   				} catch (Exception e) {
   					// Any failure from CIDRRange, whatever its type, becomes a ValidationException
   					// naming the untrimmed entry, and the call stops before any limit is read.
   					throw new ValidationException(ipRange + " not a valid CIDR format!");
   				}
   	    	}			 
   	 	}
   	 	
   	 	// With an empty input both the range string and the set become empty.
   	 	if(  tempTrustedIPRange.length()>0  ){
   	 		trustedIPRange = tempTrustedIPRange.substring(0, tempTrustedIPRange.length()-1 );    
   	 	} else {
   	 		trustedIPRange = "";
   	 	}
   	 	
   	 	trustedIPRangeSet = tempTrustedIPRangeSet;
    	
		if (isEnabled()) {
			// When enabled, each count must lie between 1 and Integer.MAX_VALUE as checked by
			// ValidationsUtil.
			maxRequestInProgress = ValidationsUtil.getIntegerInRange(iDataMap, "inProgressRequests", 1, Integer.MAX_VALUE);
			maxRequestInterval = ValidationsUtil.getIntegerInRange(iDataMap, "requestsPerSeconds", 1, Integer.MAX_VALUE);
			maxRequestsInInterval = ValidationsUtil.getIntegerInRange(iDataMap, "maximumRequests", 1, Integer.MAX_VALUE);
			action = iDataMap.getAsString("whenLimitExceeds");
			// The block interval is read only in GLOBALIP mode or with the Block action; otherwise
			// it keeps its previous value, which getIData still writes out.
			if(limitBy.equalsIgnoreCase( "GLOBALIP") || getAction().equalsIgnoreCase("Block")) {
				blockInterval = ValidationsUtil.getIntegerInRange(iDataMap, "blockInterval", 1, Integer.MAX_VALUE);
			}
		} else {
			// When disabled, absent counts become 0 with no range check, which lets isDefault
			// hold.
			maxRequestInProgress = iDataMap.getAsInteger(
					"inProgressRequests", Integer.valueOf(0));
			maxRequestInterval = iDataMap.getAsInteger(
					"requestsPerSeconds", Integer.valueOf(0));
			maxRequestsInInterval = iDataMap
					.getAsInteger("maximumRequests", Integer.valueOf(0));
			action = iDataMap.getAsString("whenLimitExceeds");
			// Putting the constants first lets a null limitBy or action pass without a
			// dereference.
			if("GLOBALIP".equalsIgnoreCase(limitBy) || "Block".equalsIgnoreCase(getAction())) {
				blockInterval = iDataMap.getAsInteger(
						"blockInterval", Integer.valueOf(0));	
			}				
		}
    }
    
    @Override
    public IData getIData() 
    {
    	IData iData = super.getIData();
    	IDataMap iDataMap =new IDataMap(iData);
    	iDataMap.put("limitBy", limitBy);
    	iDataMap.put("inProgressRequests", Integer.toString(maxRequestInProgress));
    	iDataMap.put("requestsPerSeconds", Integer.toString(maxRequestInterval));
    	iDataMap.put("maximumRequests", Integer.toString(maxRequestsInInterval));
    	iDataMap.put("whenLimitExceeds", action);
    	iDataMap.put("blockInterval", Integer.toString(blockInterval));
    	iDataMap.put("isDOSEnabled", isEnabled());
    	iDataMap.put("trustedIPRange", trustedIPRange);
    	return iDataMap.getIData();
    }
    
	@Override
	public DenialOfServiceFilter clone() throws CloneNotSupportedException {
		super.clone();
		DenialOfServiceFilter dos = new DenialOfServiceFilter(getName(),
				getParentRule());
		dos.setAction(getAction());
		dos.setBlockInterval(getBlockInterval());
		dos.setEnabled(this.isEnabled());
		dos.setLimitBy(getLimitBy());
		dos.setMaxRequestInProgress(getMaxRequestInProgress());
		dos.setMaxRequestInterval(getMaxRequestInterval());
		dos.setMaxRequestsInInterval(getMaxRequestsInInterval());
		dos.setTrustedIPRange(trustedIPRange);
		// The clone gets the same set object; setIData swaps in a new set rather than changing the
		// old one, so reloading either filter leaves the other's set untouched.
		dos.setTrustedIPRangeSet(trustedIPRangeSet);
		return dos;

	}
    
    @Override
    public boolean isDefault()
  {
    // Only the four numeric limits are compared here; limitBy, action and the trusted ranges do
    // not affect the result.
    return super.isDefault() && (this.maxRequestInProgress == 0) && (this.maxRequestInterval == 0) && (this.maxRequestsInInterval == 0) && (this.blockInterval == 0);
  }
   

}
