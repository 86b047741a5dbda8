/*
 * Loads, holds and writes the top-level composite descriptor: a named asset_composite element with
 * an implementation, properties (including buildInfo entries) and a list of ComponentConfig
 * assets. The stream and file constructors parse XML with a non-validating SAX builder and hand
 * the root element to fromXML. The other constructors build an instance from a name and,
 * optionally, a component list. getXML rebuilds the element tree and getXMLAsStream pretty-prints
 * it into a temporary stream. Lookup methods scan the components by name, implementation or
 * referenced target.
 */
package com.wm.app.b2b.server.deployer.config;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CompositeConfig extends DeployerConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<ComponentConfig> components = new ArrayList<ComponentConfig>();
	/**
	 * Neither partial-package field is read by fromXML or written by getXML; they change only
	 * through their accessors, starting as true and null.
	 */
	private boolean partialPackageManifest = true; // Default value
	private String partialPackagePatchId = null;
	 

	/**
	 * External general and parameter entities and external DTD loading are switched off before
	 * parsing, and any exception from setup or parsing is wrapped in a DeployerException.
	 */
	private Document loadDocument(final InputStream inStream)
			throws DeployerException {
		try {
			SAXBuilder saxBuilder = new SAXBuilder(false);
			// Do not resolve external entities or load external DTDs
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return saxBuilder.build(inStream);
		} catch (Exception ex) {
			throw new DeployerException(ex);
		}
	}

	/**
	 * Only the missing-file case is wrapped here, because parse errors are already wrapped by the
	 * stream overload.
	 */
	private Document loadDocument(final File f) throws DeployerException {
		try {
			return loadDocument(new FileInputStream(f));
		} catch (FileNotFoundException ex) {
			throw new DeployerException(ex);
		}
	}

	public CompositeConfig(final InputStream srcDocStream)
			throws DeployerException {
		Document srcDoc = loadDocument(srcDocStream);
		this.fromXML(srcDoc.getRootElement());
	}

	public CompositeConfig(final File file) throws DeployerException {
		Document srcDoc = loadDocument(file);
		this.fromXML(srcDoc.getRootElement());
	}

	public CompositeConfig(final String name,
			final List<ComponentConfig> components) {
		this.name = name;
		// The caller's list is stored without copying, so later addComponent or removeComponent
		// calls change that same list.
		this.components = components;
	}

	public CompositeConfig(final Element element) {
		fromXML(element);
	}

	public CompositeConfig(final String name) {
		this.name = name;
	}

	public Element getXML() throws DeployerException {
		Namespace acdlNS = Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0");
		Element comp = new Element("asset_composite", acdlNS);
		// runtimeVersion is stamped from Build.getVersion each time the element is written, since
		// fromXML never reads it back.
		comp.setAttribute("targetNamespace", DeployerConfigConstants.ESB_NS);
		comp.setAttribute("name", getName());
		comp.setAttribute("runtimeVersion", Build.getVersion());

		if (implementation != null) {
			comp.addContent(implementation.getXML(acdlNS));
		}
		// Each property writes itself through its own getXML, so BuildPropertyConfig entries in
		// this list come out as buildInfo elements and the rest as ordinary properties.
		if ((properties != null) && (!properties.isEmpty())) {
			for (PropertyConfig property : properties) {
				comp.addContent(property.getXML(acdlNS));
			}
		}
		if ((components != null) && (!components.isEmpty())) {
			for (ComponentConfig component : components) {
				comp.addContent(component.getXML(acdlNS));
			}
		}

		return comp;
	}

	/**
	 * Appends to the property and component lists, which are still empty when this runs from a
	 * constructor.
	 */
	public void fromXML(final Element element) {
		name = element.getAttributeValue("name");

		Element implementationElem = element.getChild(
				"implementation.generic", Namespace
						.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		implementation = new ImplementationConfig(implementationElem);

		List<Element> propertiesElem = element.getChildren("property", Namespace.
				getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		for (Element propetyElem : propertiesElem) {
			properties.add(new PropertyConfig(propetyElem));
		}

		// buildInfo children become BuildPropertyConfig entries in the same list, after the plain
		// properties, so getXML later emits them in that order.
		List<Element> buildPropertiesElem = element.getChildren("buildInfo", Namespace.
				getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		for (Element propetyElem : buildPropertiesElem) {
			properties.add(new BuildPropertyConfig(propetyElem));
		}

		List<Element> componentsElem = element.getChildren("asset", Namespace.
				getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		for (Element componentElem : componentsElem) {
			components.add(new ComponentConfig(componentElem));
		}
	}

	/**
	 * Writes the document without an XML declaration or encoding into a temporary stream created
	 * in the deployer work directory; the caller receives that stream, and write failures surface
	 * as DeployerException.
	 */
	public FileUtil.TemporaryOutputStream getXMLAsStream() throws DeployerException {
		Document doc = new Document(getXML());
		Format format = Format.getPrettyFormat();
		format.setOmitDeclaration(true);
		format.setOmitEncoding(true);
		XMLOutputter outputter = new XMLOutputter(format);
		FileUtil.TemporaryOutputStream tos = null;
		try {
			tos = FileUtil.TemporaryOutputStream.create(DeployerUtils.getWorkDir());
			outputter.output(doc, tos);
		} catch (IOException ioe){
			throw new DeployerException(ioe);
		}
		return tos;
	}

	/**
	 * Duplicates are judged by ComponentConfig.equals, which compares name, properties and
	 * references, so two components named "A" with different references are both kept.
	 */
	public void addComponent(final ComponentConfig component) {
		if (!components.contains(component)) {
			components.add(component);
		}
	}

	public boolean removeComponent(final ComponentConfig component) {
		return components.remove(component);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality covers name, implementation and the component set in both directions;
		// properties are not compared.
		if (!(obj instanceof CompositeConfig)) {
			return false;
		} else {
			CompositeConfig otherConfig = (CompositeConfig) obj;
			if (!name.equals(otherConfig.name)) {
				return false;
			}
			if (!implementation.equals(otherConfig.implementation)) {
				return false;
			}
			if (!otherConfig.components.containsAll(components)) {
				return false;
			}
			if (!components.containsAll(otherConfig.components)) {
				return false;
			}
			return true;
		}
	}

	public List<ComponentConfig> getComponents() {
		return components;
	}

	public List<ComponentConfig> getComponents(final String implementationType) {
		// A new list is built, so the stored components are left untouched.
		List<ComponentConfig> foundComponents = new ArrayList<ComponentConfig>();
		for (ComponentConfig component : components) {
			if (component.getImplementation().equals(implementationType)) {
				foundComponents.add(component);
			}
		}
		return foundComponents;
	}

	/**
	 * A component is added once for each of its references that targets assetId, so one holding
	 * two such references, which fromXML can produce, appears twice in the result.
	 */
	public List<ComponentConfig> getReferringComponents(final String assetId) {
		List<ComponentConfig> referringComponents = new ArrayList<ComponentConfig>();
		for (ComponentConfig component : components) {
			List<ReferenceConfig> references = component.getReferences();
			for (ReferenceConfig reference : references) {
				if (reference.getTarget().equals(assetId)) {
					referringComponents.add(component);
				}
			}
		}
		return referringComponents;
	}

	/**
	 * Returns the first component with that name, or null when none matches.
	 */
	public ComponentConfig getComponent(final String assetName) {
		ComponentConfig componentConfig = null;
		for (ComponentConfig component : components) {
			if (component.getName().equals(assetName)) {
				componentConfig = component;
				break;
			}
		}
		return componentConfig;
	}

	public ComponentConfig getComponent(final String assetName, final String implementationType) {
		ComponentConfig componentConfig = null;
		for (ComponentConfig component : components) {
			if ((component.getName().equals(assetName))
					&& (component.getImplementation().equals(implementationType))) {
				componentConfig = component;
				break;
			}
		}
		return componentConfig;
	}

	public boolean isPartialPackageManifest() {
		return partialPackageManifest;
	}

	public void setPartialPackageManifest(final boolean partialPackageManifest) {
		this.partialPackageManifest = partialPackageManifest;
	}

	public String getPartialPackagePatchId() {
		return partialPackagePatchId;
	}

	public void setPartialPackagePatchId(final String partialPackagePatchId) {
		this.partialPackagePatchId = partialPackagePatchId;
	}

	/**
	 * Loads a descriptor from a fixed file path and prints the name and implementation type of
	 * each component that refers to one asset id.
	 */
	public static void main(String[] args) throws Exception {
		CompositeConfig compositeConfig = new CompositeConfig(new File("c:\\temp\\isconfiguration.acdl"));
		List<ComponentConfig> components = compositeConfig.getReferringComponents("User.a");
		for (ComponentConfig component : components) {
			System.out.println("ID   : " + component.getName());
			System.out.println("Type : " + component.getImplementationType());
		}
	}
}
