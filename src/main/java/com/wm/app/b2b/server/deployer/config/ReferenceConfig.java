package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * A dependency of a component on another asset, written as a "dependsOn" element with the
 * reference name and the target asset id.
 */
public class ReferenceConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String target;

	public ReferenceConfig(final String name, final String target) {
		this.name = name;
		this.target = target;
	}

	public ReferenceConfig(final Element elem) {
		fromXML(elem);
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public Element getXML(final Namespace acdlNS) {
		Element ref = new Element(DeployerConfigConstants.REFERENCE_TAG, acdlNS);
		// A null name is left out of the element. fromXML reads a missing attribute back as null,
		// so the value survives a round trip.
		if (name != null) {
			ref.setAttribute(DeployerConfigConstants.NAME_TAG, name);
		}
		ref.setAttribute(DeployerConfigConstants.TARGET_TAG, target);
		return ref;
	}

	public void fromXML(final Element elem) {
		name = elem.getAttributeValue(DeployerConfigConstants.NAME_TAG);
		target = elem.getAttributeValue(DeployerConfigConstants.TARGET_TAG);
	}

	@Override
	public int hashCode() {
		// Hashes on target only. This stays consistent with equals, because equal references have
		// equal targets. References that differ only in name share a hash.
		return target == null ? 0 : target.hashCode();
	}

	/**
	 * Two references are equal when they name the same reference and the same target.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ReferenceConfig)) {
			return false;
		}
		ReferenceConfig other = (ReferenceConfig) obj;
		return eq(name, other.name) && eq(target, other.target);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
