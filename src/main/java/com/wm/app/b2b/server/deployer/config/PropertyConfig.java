/*
 * Keeps one named asset property as a list of string values plus a display name, a secure flag and
 * a data type, and maps it to and from a property element holding one value child. getXML writes
 * only the first value, encrypting it when the property is secure. fromXML reads the single value
 * and decrypts it when the isSecure attribute parses as true. Equality compares the name and the
 * whole value list, while the hash uses the name plus the first value; the two agree because equal
 * lists share their first element.
 */
package com.wm.app.b2b.server.deployer.config;

import com.webmethods.deployer.common.cipher.CipherUtil;
import com.wm.app.b2b.server.Server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.Namespace;

public class PropertyConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String VALUE_NONE = "none";
	public static final String VALUE_TRUE = Boolean.TRUE.toString();
	public static final String VALUE_FALSE = Boolean.FALSE.toString();
	public static final String TYPE_TEXT = "text";

	protected String displayName;

	protected String name;

	/**
	 * getValue, getXML and hashCode all read index 0, so an empty list makes each of them throw
	 * IndexOutOfBoundsException.
	 */
	protected List<String> values;

	protected boolean isSecure;

	protected String dataType;

	public PropertyConfig(String name, String value) {
		this.name = name;
		this.values = new ArrayList<String>();
		this.values.add(value);
	}

	public PropertyConfig(String name, String value, String displayName) {
		this(name, value);
		this.displayName = displayName;
	}
	
	/**
	 * Keeps the caller's list itself, whereas setValue(List) copies the values into a new list.
	 */
	public PropertyConfig(String name, List<String> values, String displayName) {
		this.name = name;
		this.values = values;
		this.displayName = displayName;
	}

	public PropertyConfig(Element elem) {
		fromXML(elem);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return values.get(0);
	}

	public void setValue(String value) {
		values = new ArrayList<String>();
		this.values.add(value);
	}
	
	public void setValue(List<String> values) {
		this.values = new ArrayList<String>();
		this.values.addAll(values);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}

	/**
	 * If encryption fails, an unchecked exception is thrown and the value is not written out.
	 */
	private String encryptData(String plainData) {
		try {
			return CipherUtil.encrypt(plainData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Could not encrypt secure property value", e);
		}
	}

	/**
	 * On failure the error is logged and the input is returned as is, so a value that cannot be
	 * decrypted keeps its stored form instead of stopping the read.
	 */
	private String decryptData(String secData) {
		try {
			return CipherUtil.decrypt(secData);
		} catch (Exception e) {
			Server.logError((Throwable)e);
			return (secData);
		}
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Element getXML(Namespace scaNS) {
		Element prop = new Element(DeployerConfigConstants.PROPERTY_TAG, scaNS);
		prop.setAttribute(DeployerConfigConstants.NAME_TAG, this.getName());
		if (displayName != null && displayName.trim().length() > 0) {
			prop.setAttribute(DeployerConfigConstants.DISPLAY_NAME_TAG, this
					.getDisplayName());
		}
		if (isSecure) {
			prop.setAttribute(DeployerConfigConstants.IS_SECURE_TAG, "true");
		}
		// For example, a data type of "TEXT" is written as "text", and any other data type is not
		// written at all.
		if (PropertyConfig.TYPE_TEXT.equalsIgnoreCase(dataType)) {
			prop.setAttribute(DeployerConfigConstants.DATA_TYPE_TAG,
					PropertyConfig.TYPE_TEXT);
		}

		Element valueElem = new Element(DeployerConfigConstants.VALUE_TAG,
				scaNS);
		if (isSecure) {
			valueElem.addContent(encryptData(this.getValue()));
		} else {
			valueElem.addContent(this.getValue());
		}
		prop.addContent(valueElem);
		return prop;
	}

	public void fromXML(Element elem) {
		// name and displayName are always overwritten and become null when their attributes are
		// absent. isSecure and dataType below change only when their attributes exist.
		this.name = elem.getAttributeValue(DeployerConfigConstants.NAME_TAG);
		this.displayName = elem
				.getAttributeValue(DeployerConfigConstants.DISPLAY_NAME_TAG);
		// The child is looked up only in the ACDL_NS namespace. A property written under another
		// namespace, or one with no value element, makes the next line throw NullPointerException.
		Element valueElem = elem.getChild(DeployerConfigConstants.VALUE_TAG,
				Namespace.getNamespace(DeployerConfigConstants.ACDL_NS));
		// Replaces the whole value list with this one string, dropping any earlier extra values.
		this.setValue(valueElem.getText());
		Attribute attribute = elem
				.getAttribute(DeployerConfigConstants.IS_SECURE_TAG);
		if (attribute != null) {
			try {
				// If parsing fails, isSecure keeps what it held before (false for an object built
				// from an Element), and the value is then not decrypted.
				isSecure = attribute.getBooleanValue();
			} catch (DataConversionException e) {
				// Possible cause we have non-boolean value in isSecure
				// attribute.
			}
			if (isSecure) {
				this.setValue(decryptData(this.getValue()));
			}
		}
		Attribute dataTypeAttribute = elem
				.getAttribute(DeployerConfigConstants.DATA_TYPE_TAG);
		if (dataTypeAttribute != null) {
			this.dataType = dataTypeAttribute.getValue();
		}
	}
	
	public int hashCode(){
		return (name + getValue()).hashCode();
	}

	public boolean equals(Object obj){
		if(obj instanceof PropertyConfig){
			PropertyConfig config = (PropertyConfig)obj;
			// A null name makes this throw NullPointerException.
			return name.equals(config.name) && values.equals(config.values);
		}
		return false;
	}

}
