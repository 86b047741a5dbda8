package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.HasInputOutput;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.APLog;
import com.wm.lang.ns.Modifiable;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Asset for a service of the namespace, published as an IS_Service bean with its input and
 * output signature documents. Services named by others (for example the services a flow
 * invokes) are built from their name only.
 */
public class NSServiceAsset extends NSNodeAsset {

	/**
	 * getBeanClass returns this class, and setBean casts to it.
	 */
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Service.class;

	public NSServiceAsset(NSService svc, com.wm.app.b2b.server.Package pkg) {
		super(svc, pkg);
	}

	public NSServiceAsset(NSName svcName, com.wm.app.b2b.server.Package pkg) {
		super(svcName, pkg);
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.SERVICE;
	}

	@Override
	public String getJAXRClassification() {
		return "ESBServiceAsset";
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	/** The URI of the source the service was generated from; null for services written on the server. */
	public String getOriginURI() {
		return null;
	}

	/**
	 * Throws ClassCastException if the bean is not an IS_Service.
	 */
	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		IS_Service svcBean = (IS_Service) bean;
		setBean(beanExtr, svcBean);
	}

	public void setBean(BeanExtraction beanExtr, IS_Service svcBean) throws BeanExtractionException {
		setNSAssetBean(beanExtr, svcBean);
		setNSName(svcBean);
		setInputOutput(beanExtr, svcBean);

		// A null type leaves the type list empty.
		Collection<Concept> svcTypes = new ArrayList<Concept>();
		// getAsConcept returns null when the registry lacks the type's concept, and that null is
		// added to the list as it is.
		AssetType assetType = getType();
		if (assetType != null) {
			svcTypes.add(assetType.getAsConcept(beanExtr));
		}
		svcBean.setType_of_IS_Service(svcTypes);

		NSNode node = getNode();
		// A null node, or one that is not Modifiable, is published as modifiable.
		svcBean.setModifiable((node instanceof Modifiable) ? ((Modifiable) node).isModifiable() : Boolean.TRUE);
		BeansUtil.setOriginURI(svcBean, getOriginURI());
		setHas_Parent(beanExtr, svcBean);
	}

	/**
	 * Points the bean at the documents of the service's signature: a document reference at the
	 * referenced document type, an inline document at an anonymous document type named after the
	 * service. A service without a node or a complete signature gets no input and output.
	 */
	public void setInputOutput(BeanExtraction beanExtr, HasInputOutput bean) throws BeanExtractionException {
		NSNode node = getNode();
		// Any node that is not an NSService, including null, leaves the bean's input and output
		// untouched.
		if (!(node instanceof NSService)) {
			return;
		}
		NSSignature sig = ((NSService) node).getSignature();
		if (sig == null) {
			return;
		}
		NSNodeAsset input = signatureAsset(sig.getInput(), "input");
		NSNodeAsset output = signatureAsset(sig.getOutput(), "output");
		// Both halves are required. A signature with only an input or only an output sets neither.
		if (input == null || output == null) {
			return;
		}
		BeansUtil.setInputOutput(beanExtr, bean, null, input, output);
	}

	private NSNodeAsset signatureAsset(NSRecord rec, String part) {
		if (rec == null) {
			return null;
		}
		// A reference becomes a reference asset through create, in this service's package. Only
		// inline records get the generated name.
		if (rec instanceof com.wm.lang.ns.NSRecordRef) {
			return NSRecordAsset.create(rec, getPackage());
		}
		// A service named "svc" gives "svc_input" and "svc_output", with display names "input" and
		// "output".
		String name = getName() + "_" + part;
		return new NSRecordAsset(null, rec, getPackage(), name, part, true);
	}

	/**
	 * The bean's parents as they are, without nulls; subclasses add the assets they belong to.
	 */
	protected void setHas_Parent(BeanExtraction beanExtr, IS_Service svcBean) {
		// The bean always ends up with a non-null list, so subclasses can add parents to it
		// without their own null check.
		Collection<RegistryBean> parents = svcBean.getHas_Parent();
		if (parents == null) {
			parents = new ArrayList<RegistryBean>();
		} else {
			cleanupNULLs(parents);
		}
		svcBean.setHas_Parent(parents);
	}

	/** Removes the null elements of the collection. */
	protected void cleanupNULLs(Collection<?> beans) {
		// Removing through the iterator avoids ConcurrentModificationException. The collection
		// must support remove.
		Iterator<?> it = beans.iterator();
		while (it.hasNext()) {
			if (it.next() == null) {
				it.remove();
			}
		}
	}

	/**
	 * Adds the bean unless it is null or already in the collection; a missing bean is only traced
	 * with the URI it was looked up by.
	 */
	protected void addBeanToCollection(Collection<RegistryBean> beans, RegistryBean bean, String uri) {
		if (bean == null) {
			APLog.trace("no registry bean for " + uri);
		} else if (!beans.contains(bean)) {
			beans.add(bean);
		}
	}
}
