package com.zallador.is.enterprisegateway.framework;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * 
 * It is a base class for filter. All classes which implement a filter extend this class.
 *
 */
public abstract class EnterpriseGatewayFilter {
	
    /**
     * Set at construction and overwritten by setIData when the data holds "filterName"; the
     * factories select the filter and processor classes by this value, so renaming a filter
     * changes which processor runs.
     */
    private String name;

	/** Parent rule for the current filter */
    private EnterpriseGatewayRule parentRule;

    /** Flag to determine whether the current filter is enabled in rule or not */
	private boolean isEnabled;
	
	/** Flag to determine the current filter requires content processing or not */
	private boolean contentProcessRequired;

	/**
	 * Returns the parent rule to which current filter belongs.
	 * @return the EnterpriseGatewayRule object
	 */
	public EnterpriseGatewayRule getParentRule() {
		return parentRule;
	}

	/**
	 * Parameterized constructor. Creates the object with specified name of the filter and parent rule object.
	 * @param filterName the name of the filter
	 * @param parentRule the parent rule object
	 */
	public EnterpriseGatewayFilter(String filterName, EnterpriseGatewayRule parentRule) {
		this.name = filterName;
		this.parentRule = parentRule;
	}

	/**
	 * Parameterized constructor. Creates the object with specified name of the filter, parent rule object and
	 * flag to denotes whether the current filter requires content processing(paring) or not.
	 * @param filterName the name of the filter
	 * @param parentRule the parent rule object
	 * @param contentProcessRequired An boolean flag to say the current filter requires content processing or not
	 */
	public EnterpriseGatewayFilter(String filterName, EnterpriseGatewayRule parentRule, boolean contentProcessRequired) {
		this.name = filterName;
		this.parentRule = parentRule;
		// The two-argument constructor leaves this false, so only subclasses that ask for content
		// processing get it.
		this.contentProcessRequired = contentProcessRequired;
	}


	/**
	 * Returns whether the current filter is enabled in case of parent rule configuration.
	 * @return flag to determine if the current filter is enabled in rule or not
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 * Sets the flag to determine if the current filter is enabled in the parent rule object
	 * @param isEnabled the flag to say whether the current filter is enabled in rule or not   
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	/**
	 * Returns the name of the filter.
	 * @return the name of the filter
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of the filter.
	 * @param name a String to represents filter name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sets the properties of filters from the given IData object 
	 * @param idata {@link com.wm.data.IData} object from which the attributes of filter are set
	 * @throws ValidationException in case of invalid value
	 */
	public void setIData(IData idata) throws ValidationException {
		IDataMap iDataMap = new IDataMap(idata);
		// The current name is the fallback, so data without "filterName" leaves the name from the
		// constructor in place.
		this.name = iDataMap.getAsString("filterName", this.name);
	}
	
	/**
	 * Returns the property of current filter object as {@link com.wm.data.IData}
	 * @return the {@link com.wm.data.IData} object denotes current filter properties
	 */
	public IData getIData() {
		IDataMap iDataMap = new IDataMap();
		// Only the name is written here; subclasses that hold more settings have to add their own
		// keys for them to survive a round trip through setIData.
		iDataMap.put("filterName", this.name);
		return iDataMap.getIData();
	}
	
	/**
	 * Returns the flag to say whether the current filter is default or not
	 * @return flag to say whether the current filter is default or not
	 */
	public boolean isDefault(){
		// Defined purely as the inverse of isEnabled, so a filter counts as default exactly when
		// it is disabled.
		return !isEnabled;
	}
	
	/**
	 * 
	 * @return flag to denotes whether the current filter requires content processing or not 
	 */
	public boolean isContentProcessRequired() {
		return this.contentProcessRequired;
	}

	/**
	 * Sets the content process flag of the current filter.
	 * @param contentProcessRequired  flag to denotes whether the current filter requires content processing or not 
	 */
	public void setContentProcessRequired(boolean contentProcessRequired) {
		this.contentProcessRequired = contentProcessRequired;
	}
}
