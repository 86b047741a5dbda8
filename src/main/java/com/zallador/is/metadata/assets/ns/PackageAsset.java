package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.beans.IS_Package;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Asset for a package of the server, published as an IS_Package bean with the package version;
 * it can list an asset for each node of the package.
 */
public class PackageAsset extends NSAsset {

	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Package.class;

	/** The loaded package of that name; null when there is none. */
	public static Package getPackageForName(String pkgName) {
		return pkgName == null ? null : PackageManager.getPackage(pkgName);
	}

	public PackageAsset(Package pkg) {
		super(pkg);
	}

	@Override
	public String getName() {
		return getPackageName();
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.PACKAGE;
	}

	@Override
	public String getJAXRClassification() {
		return "ESBPackageAsset";
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	/**
	 * An asset for every node of the package that the asset factory makes one for, in the order
	 * the namespace lists them. Nodes whose asset cannot be made are traced and left out.
	 */
	public List<Asset> getAllAssets() {
		List<Asset> assets = new ArrayList<Asset>();
		Package pkg = getPackage();
		if (pkg == null) {
			// With no package, or when the namespace lists no nodes, the result is an empty list,
			// never null.
			return assets;
		}
		// One factory serves every node of the package.
		AssetFactory factory = new AssetFactory();
		Vector nodes = Namespace.current().getNodes(pkg);
		if (nodes == null) {
			return assets;
		}
		for (Object o : nodes) {
			// Entries that are not NSNode are skipped without a trace.
			if (!(o instanceof NSNode)) {
				continue;
			}
			try {
				Asset asset = factory.create((NSNode) o, pkg);
				// Nodes the factory returns null for are dropped silently, unlike those whose
				// creation throws.
				if (asset != null) {
					assets.add(asset);
				}
			} catch (APException e) {
				// Only APException is caught. Any other exception ends the listing and reaches the
				// caller.
				APLog.trace("no asset for " + o + ": " + e);
			}
		}
		return assets;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		// Throws ClassCastException if the bean is not an IS_Package.
		IS_Package pkgBean = (IS_Package) bean;
		setNSAssetBean(beanExtr, pkgBean);
		Package pkg = getPackage();
		// A missing package or manifest publishes a null version.
		pkgBean.setUserVersion(pkg == null || pkg.getManifest() == null ? null : pkg.getManifest().getVersion());
	}
}
