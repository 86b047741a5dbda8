/*
 * Describes a specification node as an IS_Specification registry bean in the SPEC category with
 * the SPECIFICATION type. Building the bean fills the namespace fields, the input and output
 * signature and the origin URI. Retracting the bean also hands the anonymous document types behind
 * that signature to BeansUtil.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Specification;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.SpecService;
import com.wm.lang.ns.NSName;

import java.util.Collection;

public class SpecServiceAsset extends BaseServiceAsset {
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Specification.class;

	public SpecServiceAsset(SpecService spec, com.wm.app.b2b.server.Package pkg) {
		super(spec, pkg);
	}

	public SpecServiceAsset(NSName specName, com.wm.app.b2b.server.Package pkg) {
		super(specName, pkg);
	}

	public AssetCategoryType getCategory() {
		return AssetCategoryType.SPEC;
	}

	public String getJAXRClassification() {
		return "ESBSpecificationAsset";
	}

	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	/**
	 * Beans of any other type are ignored. For a specification, both the input and the output
	 * reference are passed to BeansUtil together with beansForRetract, so their anonymous
	 * signature document types can be retracted as well.
	 */
	public void onRetracting(BeanExtraction beanExtr, Collection<RegistryBean> beansForRetract, RegistryBean rb) {
		if(rb instanceof IS_Specification) {
			IS_Specification specBean = (IS_Specification) rb;
			BeansUtil.retractAnonymousSignatureDocType(beanExtr, beansForRetract, specBean.getHasInput());
			BeansUtil.retractAnonymousSignatureDocType(beanExtr, beansForRetract, specBean.getHasOutput());
		}
	}
	
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		IS_Specification specBean = (IS_Specification) bean;
		setBean(beanExtr, specBean);
	}

	public void setBean(BeanExtraction beanExtr, IS_Specification specBean) throws BeanExtractionException {
		setNSAssetBean(beanExtr, specBean);
		setNSName(specBean);
		setInputOutput(beanExtr, specBean);
		// Specifications are always marked modifiable, unlike service interfaces, which ask the
		// node.
		specBean.setModifiable(true);
		// The origin URI comes from the inherited getOriginURI and is written through BeansUtil.
		BeansUtil.setOriginURI(specBean, getOriginURI());
	}

	public AssetType getType() {
		return AssetType.SPECIFICATION;
	}
}
