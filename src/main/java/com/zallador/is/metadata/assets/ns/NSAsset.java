/*
 * Base for assets that live in the server namespace and belong to a package, with the location
 * fixed to NS. It keeps the package and its name. setNSAssetBean fills a registry bean: it keeps
 * deployments from an existing bean that point at other servers, adds the current server's bean,
 * then sets the common asset data, digest, reusable and publish states and product.
 * getChecksumData adds the package name, so the same node in another package checksums
 * differently.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.beans.ISNSBean;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.types.PublishType;
import com.zallador.is.metadata.types.ReusableType;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class NSAsset extends Asset {

	/**
	 * The location of this asset is the Namespace
	 */
	public static final AssetLocationType LOCATION_TYPE_NS = AssetLocationType.NS;

	private final com.wm.app.b2b.server.Package _pkg;

	private final String _pkgName;

	/**
	 * Fixes the location to NS, so callers give only the category, name and URI type.
	 */
	public static URI createURI(AssetCategoryType category, String name, URIFactory.UriType uriType) {
		return createURI(LOCATION_TYPE_NS, category, name, uriType);
	}

	public NSAsset(com.wm.app.b2b.server.Package pkg) {
		// A null package gives a null package name.
		this(pkg, (pkg == null ? null : pkg.getName()));
	}

	/**
	 * The name is stored as given and is not checked against pkg.getName().
	 */
	public NSAsset(com.wm.app.b2b.server.Package pkg, String pkgName) {
		_pkg = pkg;
		_pkgName = pkgName;
	}

	public AssetLocationType getLocation() {
		return LOCATION_TYPE_NS;
	}

	public com.wm.app.b2b.server.Package getPackage() {
		return _pkg;
	}

	public String getPackageName() {
		return _pkgName;
	}

	public void setNSAssetBean(BeanExtraction beanExtr, ISNSBean assetBean)
			throws BeanExtractionException {
		// Only an existing bean of type ISNSBean contributes earlier deployments; any other bean,
		// or none, starts with an empty list.
		RegistryBean existing = beanExtr.getExistingBean(this);
		Collection<RegistryBean> deployedOn = new ArrayList<RegistryBean>();
		// A new ServerAsset supplies the URI that tells this server apart from servers recorded in
		// earlier deployments.
		ServerAsset svrAsset = new ServerAsset();
		String svrUri = svrAsset.getHasURI();
		if(existing instanceof ISNSBean){
			ISNSBean existingBean = (ISNSBean)existing;
			try {
				Collection<RegistryBean> depls =  existingBean.getDeploy_On();
				for(RegistryBean depl: depls){
					if(depl instanceof IS_Server){
						IS_Server svr = (IS_Server) depl;
						// Entries for other servers are kept, and this server's entry is dropped
						// so that the publish bean added below appears only once.
						if(!svrUri.equals(svr.getHasURI())){
							deployedOn.add(svr);
							
						}
					}
				}
			} catch (Throwable t){
				// Any failure while reading the old deployments is unwrapped and rethrown as
				// BeanExtractionException, which stops the bean setup.
				t = APException.unrollException(t);
				throw new BeanExtractionException(t);
			}
		}
		// The publish bean for a ServerAsset must be an IS_Server, or the cast throws.
		IS_Server svrBean = (IS_Server) beanExtr.getPublishBean(svrAsset);
		deployedOn.add(svrBean);
		assetBean.setDeploy_On(deployedOn);
		setAssetBean(assetBean);
		assetBean.setDigest(getDigest());
		// A non-reusable or unpublished asset gets null instead of a concept.
		assetBean.setReusable_State(isReusable() ? ReusableType.REUSABLE_ASSET.getAsConcept(beanExtr)
				: null);
		assetBean.setPublish_Status(isPublished() ? PublishType.PUBLISHED.getAsConcept(beanExtr)
				: null);
		Collection<Concept> products = new ArrayList<Concept>();
		// The product list holds exactly one concept, from getProductType, which subclasses may
		// override.
		products.add(getProductType().getAsConcept(beanExtr));
		assetBean.setProduct(products);
	}

	public ProductType getProductType() {
		return ProductType.WEBMETHODS_INTEGRATION_SERVER;
	}

	public Map<String, String> getChecksumData() {
		// The "package" entry is added to the parent's checksum data, so moving a node to another
		// package changes its checksum.
		Map<String, String> data = super.getChecksumData();
		data.put("package", _pkgName);
		return data;
	}
}
