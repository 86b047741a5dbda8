/*
 * Holds an asset's implementation type and optional namespace, and writes it as an
 * implementation.generic element with a type attribute. Only the type goes into and comes back out
 * of XML, so the namespace is lost on a round trip. Equality and hashing also use the type alone,
 * and equals accepts a plain String as well.
 */
package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;

import org.jdom.Element;
import org.jdom.Namespace;

public class ImplementationConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	
	private String namespace;

	public ImplementationConfig(String type, String namespace) {
		this.type = type;
		this.namespace = namespace;
	}
	
	public ImplementationConfig(String type) {
		this.type = type;
	}
	
	public ImplementationConfig(Element elem){
		fromXML(elem);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	
	public Element getXML(Namespace scaNS){
		Element impl = new Element("implementation.generic", scaNS);
		impl.setAttribute("type", this.getType());
		return impl;
	}
	
	/**
	 * A null element leaves the fields as they were. The Element constructor given null therefore
	 * yields a null type, and hashCode or equals then throw.
	 */
	public void fromXML(Element element){
		if(element != null){
			this.type = element.getAttributeValue("type");				
		}
	}
	
	public int hashCode(){
		return type.hashCode();
	}
	
	public boolean equals(Object obj){
		if(obj instanceof ImplementationConfig){
			ImplementationConfig config = (ImplementationConfig)obj;
			return type.equals(config.type);
		}else if(obj instanceof String){
			return type.equals((String)obj);
		}
		return false;	
	}
}
