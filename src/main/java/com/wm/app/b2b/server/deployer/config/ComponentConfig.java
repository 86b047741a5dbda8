/*
 * Models one asset of a composite descriptor: its name, optional display name, implementation,
 * properties and dependency references. fromXML fills these from an asset element's
 * implementation.generic, property and dependsOn children in the ACDL namespace. getXML writes
 * them back in the order implementation, properties, references. The public addReference filters
 * and deduplicates before storing, and CompositeConfig reads the stored list through getReferences
 * to find which assets depend on a given target.
 */
package com.wm.app.b2b.server.deployer.config;

import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class ComponentConfig extends DeployerConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	private String displayName;
	private List<ReferenceConfig> references = new ArrayList<ReferenceConfig>();

	public ComponentConfig(final String name) {
		this.name = name;
	}

	public ComponentConfig(final Element elem) {
		fromXML(elem);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	/**
	 * A design asset whose target AcdlUtils reports as native to the IS namespace gets no
	 * reference, and every other asset type is recorded. For example, assetType "design" with a
	 * native target is dropped, while any other assetType with that same target is kept.
	 */
	public void addReference(final String name, final String target,
			final String nsName, final String assetType) {
		if ("design".equals(assetType)) {
			if (!AcdlUtils
					.isNativeAsset(target, AcdlConstants.SAGApplicationNs.IS)) {
				addReference(new ReferenceConfig(name, target));
			}
		} else {
			addReference(new ReferenceConfig(name, target));
		}
	}

	private void addReference(final ReferenceConfig referenceConfig) {
		// Duplicates are judged by ReferenceConfig.equals through List.contains, so an equal
		// reference added twice is stored once.
		if (!references.contains(referenceConfig)) {
			references.add(referenceConfig);
		}
	}

	protected void removeReference(final ReferenceConfig referenceConfig) {
		references.remove(referenceConfig);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ComponentConfig)) {
			return false;
		} else {
			ComponentConfig otherConfig = (ComponentConfig) obj;
			if (!name.equals(otherConfig.name)) {
				return false;
			}

			// Properties and references are compared as sets in both directions, so order and
			// repeated entries do not affect equality.
			if (!otherConfig.properties.containsAll(properties)) {
				return false;
			}
			if (!properties.containsAll(otherConfig.properties)) {
				return false;
			}

			if (!otherConfig.references.containsAll(references)) {
				return false;
			}
			if (!references.containsAll(otherConfig.references)) {
				return false;
			}
			return true;
		}
	}

	public Element getXML(final Namespace acdlNS) {
		Element comp = new Element("asset", acdlNS);
		comp.setAttribute("name", getName());
		// The displayName attribute is written only when it holds non-blank text.
		if ((displayName != null) && (displayName.trim().length() > 0)) {
			comp.setAttribute("displayName", getDisplayName());
		}
		if (implementation != null) {
			comp.addContent(implementation.getXML(acdlNS));
		}
		if ((properties != null) && (!properties.isEmpty())) {
			for (PropertyConfig property : properties) {
				comp.addContent(property.getXML(acdlNS));
			}
		}
		if ((references != null) && (!references.isEmpty())) {
			for (ReferenceConfig reference : references) {
				comp.addContent(reference.getXML(acdlNS));
			}
		}

		return comp;
	}

	protected List<ReferenceConfig> getReferences() {
		return references;
	}

	public void fromXML(final Element element) {
		name = element.getAttributeValue("name");
		displayName = element.getAttributeValue("displayName");

		// getChild returns null when the element has no implementation.generic child, and that
		// null is passed to ImplementationConfig as is.
		Element implementationElem = element.getChild(
				"implementation.generic", Namespace
						.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		implementation = new ImplementationConfig(implementationElem);

		List<Element> propertiesElem = element.getChildren("property",
				Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		for (Element propetyElem : propertiesElem) {
			properties.add(new PropertyConfig(propetyElem));
		}

		List<Element> referencesElem = element.getChildren("dependsOn",
				Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		// References read here are added directly rather than through addReference, so neither the
		// design filter nor the duplicate check applies to them.
		for (Element referenceElem : referencesElem) {
			references.add(new ReferenceConfig(referenceElem));
		}
	}

}
