/*
 * Holds a named build value and maps it to and from a buildInfo element that carries name and
 * value as attributes. CompositeConfig.fromXML builds these from buildInfo children and keeps them
 * in the shared property list.
 */
package com.wm.app.b2b.server.deployer.config;

import org.jdom.Element;
import org.jdom.Namespace;

public class BuildPropertyConfig extends PropertyConfig {

	/**
	 * SerialVersionUID. 
	 */
	private static final long serialVersionUID = 1L;

	public BuildPropertyConfig(final String name, final String value) {
		super(name, value);
	}

	public BuildPropertyConfig(final Element elem) {
		super(elem);
	}

	@Override
	public Element getXML(final Namespace scaNS) {
		Element buildProp = new Element("buildInfo", scaNS);
		buildProp.setAttribute("name", getName());
		buildProp.setAttribute("value", getValue());
		return buildProp;
	}

	@Override
	public void fromXML(final Element elem) {
		name = elem.getAttributeValue("name");
		setValue(elem.getAttributeValue("value"));
	}

}
