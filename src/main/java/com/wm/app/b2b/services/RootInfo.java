package com.wm.app.b2b.services;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

/**
 * This class encapsulates the names ascribed to a RDT Document during conversion to IData.
 *   
 *
 */
public class RootInfo {
	private String elName;
	private String ifcName;
	private String recName;
	private NSName rootFullName;
	private NSRecord rootNSRecord;
	private String attrPrefix;
	
	// default prefix that should be used for attribute keys in IData docs.
	private String DEFAULT_ATTRIBUTE_PREFIX = "@";

	/**
	 * The no-argument constructor leaves every field null, including attrPrefix, and getFullName
	 * then throws NullPointerException.
	 */
	RootInfo() {}

	/**
	 * Construct a RootInfo without an NSRecord.
	 * 
	 * @param rootName
	 * @param ifcName
	 * @param recName
	 * @param attrPrefix
	 */
	RootInfo(String rootName, String ifcName, String recName, String attrPrefix) {
		this(rootName, ifcName, recName, null, attrPrefix);
	}

	RootInfo(String rootName, String ifcName, String recName, NSRecord nsRecord, String attrPrefix) {
		this.elName = rootName;
		this.ifcName = ifcName;
		this.recName = recName;
		// Computed once here, so later changes do not affect getFullName; only the NSRecord can be
		// replaced afterwards.
		this.rootFullName = NSName.create(ifcName, recName);
		this.rootNSRecord = nsRecord;
		if (attrPrefix != null)
            this.attrPrefix = attrPrefix;
		else
		    this.attrPrefix = DEFAULT_ATTRIBUTE_PREFIX;
	}
	
	public void setNSRecord(NSRecord nsRecord) {
	    this.rootNSRecord = nsRecord;
	}
	
	public NSRecord getNSRecord() {
	    return this.rootNSRecord;
	}

	public String getRootName() {
		return this.elName;
	}

	public String getIfcName() {
		return this.ifcName;
	}

	public String getRecName() {
		return this.recName;
	}
	
	public String getFullName() {
		return this.rootFullName.toString();
	}
	
	public String getAttrPrefix() {
	    return this.attrPrefix;
	}
	
	/**
	 * Debug form with labels that differ from the field names: recName is shown as field_name and
	 * elName as name.
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("{field_name=");
	    sb.append(this.recName);
	    sb.append(';');
	    sb.append("name=");
	    sb.append(this.elName);
	    sb.append(';');
	    sb.append("i=");
	    sb.append(this.ifcName);
	    sb.append(';');
	    sb.append("node_name=");
	    sb.append(this.rootFullName);
	    sb.append(';');
	    sb.append("sig=");
	    sb.append(this.rootNSRecord);
	    sb.append('}');
	    return sb.toString();
	}
}
