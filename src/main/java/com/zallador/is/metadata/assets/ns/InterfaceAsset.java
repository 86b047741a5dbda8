package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ContainerAsset;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Namespace interface (folder) asset that collects its member assets and links each one to itself
 * as "HasMember" during extraction.
 */
public class InterfaceAsset extends NSNodeAsset implements ContainerAsset {
	private final String _identifier;

	private final List<Asset> _members;

	/**
	 * Create a fully-qualified name of a namespace node, prefixed with the
	 * package name.
	 * 
	 * @return the name, or null if the node name or the package is null
	 */
	public static String createName(com.wm.lang.ns.NSName nsName,
			com.wm.app.b2b.server.Package pkg) {
		if (nsName == null || pkg == null) {
			return null;
		}
		// For example, package "Pkg" and node "a.b:c" give "Pkg/a.b:c".
		return pkg.getName() + '/' + nsName.getFullName();
	}

	public InterfaceAsset(com.wm.app.b2b.server.ns.Interface iface,
			com.wm.app.b2b.server.Package pkg) {
		super(iface, pkg);
		com.wm.lang.ns.NSName ifcName = iface.getNSName();
		// Null when the interface has no namespace name, since createName returns null if either
		// argument is null.
		_identifier = createName(ifcName, pkg);
		_members = new ArrayList<Asset>();
	}

	public void addMember(Asset member) {
		_members.add(member);
	}

	public String getIdentifier() {
		return _identifier;
	}

	protected boolean packageContains(com.wm.app.b2b.server.Package pkg,
			com.wm.lang.ns.NSNode node) {
		if (node == null) {
			return false;
		}

		// let's say that a non-interface node belongs to a package, if it is
		// part of that package..if the node is an interface, we need to check
		// if it belongs to the store the package uses
		if (node.getNodeTypeObj().equals(com.wm.lang.ns.NSInterface.TYPE)) {
			return pkg.getStore()
					.descriptionPathExists(node.getNSName());
		}
		// Reference comparison: the node must belong to this exact package object, not just one
		// with an equal name.
		return (pkg == (com.wm.app.b2b.server.Package) node.getPackage());
	}

	public AssetCategoryType getCategory() {
		return AssetCategoryType.FOLDER;
	}

	public AssetType getType() {
		return AssetType.INTERFACE;
	}

	public void addToExtraction(IExtraction extraction, URI uri, String classification) {
		Asset extrRoot = extraction.getRootAsset();
		// The interface counts as contained only when extraction starts from a package or from
		// this interface itself.
		boolean isContained = extrRoot instanceof PackageAsset || extrRoot == this;
		extraction.addIndividual(uri, classification, isContained, true);
	}

	@Override
	public List<Asset> getMembers() {
		// Returns the live list, so callers that add to it change what doExtraction references.
		return _members;
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		// The node's own data is extracted before its member references are added.
		super.doExtraction(extraction);
		for (Asset mem : getMembers()) {
			extraction.addReference(this, "HasMember", mem, false);
		}
	}
	@Override
	public String getJAXRClassification(){
		return "ESBFolderAsset";
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return null;
	}
}
