package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.HasNSName;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.coder.IDataXMLCoder;

import java.security.MessageDigest;
import java.util.Map;

/**
 * Asset for one node of the namespace. It may be built from the node itself or from its name
 * only (the node is then looked up in the current namespace when needed). The asset's name is
 * the given element name, or else the node's full name; two node assets of the same class and
 * category with the same name are equal.
 */
public class NSNodeAsset extends NSAsset {

	private final NSNode _node;

	private final NSName _nsName;

	private final String _name;

	private final String _displayName;

	public NSNodeAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
		// The name is taken from the node; a null node gives a null name.
		this(node, nameOf(node), pkg, null, null);
	}

	public NSNodeAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name) {
		this(node, nameOf(node), pkg, name, null);
	}

	public NSNodeAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		this(node, nameOf(node), pkg, name, displayName);
	}

	public NSNodeAsset(NSName nsName, com.wm.app.b2b.server.Package pkg) {
		this(null, nsName, pkg, null, null);
	}

	/**
	 * Either node or nsName may be null. Built from a name only, the node is looked up on each
	 * use.
	 */
	public NSNodeAsset(NSNode node, NSName nsName, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		super(pkg);
		_node = node;
		_nsName = nsName;
		_name = name;
		_displayName = displayName;
	}

	private static NSName nameOf(NSNode node) {
		return node == null ? null : node.getNSName();
	}

	public NSName getNSName() {
		return _nsName;
	}

	/**
	 * The node the asset was built from; for an asset built from a name, the node of that name in
	 * the current namespace, or null when there is none.
	 */
	public NSNode getNode() {
		if (_node == null && _nsName != null) {
			// Looked up on every call, with no caching, so the result follows namespace changes
			// and may differ between calls.
			return Namespace.current().getNode(_nsName);
		}
		return _node;
	}

	@Override
	public String getName() {
		if (_name != null) {
			return _name;
		}
		// A given name wins over the full name, and equals and hashCode use this result.
		return _nsName == null ? null : _nsName.getFullName();
	}

	/** The given display name, else the node's own name without its folder, else the name. */
	@Override
	public String getDisplayName() {
		if (_displayName != null) {
			return _displayName;
		}
		if (_nsName != null && _nsName.getNodeName() != null) {
			return _nsName.getNodeName().toString();
		}
		return getName();
	}

	public void setNSName(HasNSName bean) {
		bean.setNSName(_nsName == null ? null : _nsName.getFullName());
	}

	@Override
	public String getDescription() {
		NSNode node = getNode();
		return node == null ? null : node.getComment();
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.OTHER;
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return null;
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		// The literal is written only when there is a name.
		if (_nsName != null) {
			extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}nsName", _nsName.getFullName());
		}
	}

	/**
	 * A hex SHA-1 digest of the node's definition, so a changed node gets a new digest; null when
	 * there is no node or it cannot be encoded.
	 */
	@Override
	public String getDigest() {
		NSNode node = getNode();
		if (node == null) {
			return null;
		}
		try {
			// The same definition always gives the same digest.
			IData data = node.getAsData();
			if (data == null) {
				return null;
			}
			byte[] bytes = new IDataXMLCoder().encodeToBytes(data);
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Two lowercase hex digits per byte, high nibble first; byte 0x0a gives "0a". The
				// masks stop negative bytes sign-extending. SHA-1's 20 bytes give 40 characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Map<String, String> getTypeData() {
		Map<String, String> data = super.getTypeData();
		NSNode node = getNode();
		// The nodeType key is always put, with a null value when the type is unknown.
		data.put("nodeType", node == null || node.getNodeTypeObj() == null ? null : node.getNodeTypeObj().getValue());
		return data;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes keeps subclasses unequal, so equals stays symmetric.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		NSNodeAsset other = (NSNodeAsset) o;
		String name = getName();
		return (name == null ? other.getName() == null : name.equals(other.getName()))
				&& getCategory() == other.getCategory();
	}

	@Override
	public int hashCode() {
		String name = getName();
		// Uses only class and name. Equal assets always share both, which keeps hashCode
		// consistent with equals.
		return getClass().hashCode() * 31 + (name == null ? 0 : name.hashCode());
	}
}
