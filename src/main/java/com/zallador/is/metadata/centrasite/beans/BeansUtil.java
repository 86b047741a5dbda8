/*
 * Static helpers used while turning Integration Server namespace assets into registry beans
 * through a BeanExtraction. They link signature or specification beans, set origin URIs, find the
 * existing beans of nodes that depend on an asset, map registry type names to bean classes, format
 * beans as text and pick anonymous document-type signatures for retraction. The only shared state
 * is the type-to-class map, which is built once under the class lock.
 */
package com.zallador.is.metadata.centrasite.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.assets.ns.ConnectionAsset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.zallador.is.metadata.assets.ns.NSRecordRefAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.RoutingRuleAsset;
import com.zallador.is.metadata.assets.ns.ServiceInterface;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TypeDefAsset;
import com.zallador.is.metadata.assets.ns.WSDAsset;
import com.zallador.is.metadata.assets.tn.TNDocTypeAsset;
import com.zallador.is.metadata.beans.HasInputOutput;
import com.zallador.is.metadata.beans.HasOriginURI;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.beans.IS_Specification;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BeansUtil {

	/**
	 * Null until the first getBeanClassForType call builds it; only that synchronized method reads
	 * or writes it.
	 */
	private static Map<String, Class<? extends RegistryBean>> typesToBeanClasses = null;
	
	public BeansUtil() {}

	/**
	 * Without a specification, the input and output records each become reference beans, with
	 * record references unwrapped first, and are set separately. With a specification, only its
	 * bean is set through setHasInOut and input and output are ignored. The casts throw
	 * ClassCastException if createReferenceBean returns another bean type.
	 */
	public static void setInputOutput(BeanExtraction beanExtr, HasInputOutput bean, SpecServiceAsset spec, NSNodeAsset input, NSNodeAsset output) throws BeanExtractionException {
		if(spec == null) {
			IS_Type_Definition inputBean = (IS_Type_Definition)beanExtr.createReferenceBean(unwrapRecordRef(input));
			bean.setHasInput(inputBean);

			IS_Type_Definition outputBean = (IS_Type_Definition)beanExtr.createReferenceBean(unwrapRecordRef(output));
			bean.setHasOutput(outputBean);
		}
		else {
			IS_Specification specBean = (IS_Specification)beanExtr.createReferenceBean(spec);
			bean.setHasInOut(specBean);
		}
	}

	/**
	 * A null URI gives an empty collection rather than one holding null, so the bean always gets a
	 * non-null collection.
	 */
	public static void setOriginURI(HasOriginURI bean, String originURI) {
		Collection<String> originURIs = new ArrayList<>();
		if(originURI != null)
			originURIs.add(originURI);
		bean.setOriginURI(originURIs);
	}
	
	public static void setOriginURIs(HasOriginURI bean, Collection<String> originURIs) {
		bean.setOriginURI(originURIs);
	}

	/**
	 * A record reference is replaced by the record it points to, so beans link to the document
	 * type itself; any other node, including null, is returned as is.
	 */
	public static NSNodeAsset unwrapRecordRef(NSNodeAsset nsNode) {
		return (nsNode instanceof NSRecordRefAsset ? ((NSRecordRefAsset)nsNode).getRecordAsset() : nsNode);
	}

	/**
	 * Reads the "referencedBy" array of the dependency manager's result and resolves each entry to
	 * an already-built bean. Referencers with no namespace node or no existing bean are skipped,
	 * and no dependencies give an empty list.
	 */
	public static Collection<RegistryBean> getReferencingBeans(BeanExtraction beanExtr, NSNodeAsset asset) throws APException {
		ArrayList<RegistryBean> beans = new ArrayList<RegistryBean>();
		IData dependencies = NSDependencyManager.current().getDependent(asset.getNode(), null);
		if(dependencies != null) {
			IDataMap depMap = new IDataMap(dependencies);
			IData[] referencers = depMap.getAsIDataArray("referencedBy");
			for(IData referencer : referencers) {
				RegistryBean bean = getReferencingBean(beanExtr, referencer);
				if(bean != null) 
					beans.add(bean);
			}
		}
		return beans;
	}
	
	// The referencer name has the form "<package>/<node name>"
	private static RegistryBean getReferencingBean(BeanExtraction beanExtr, IData refBy) throws APException {
		IDataMap refMap = new IDataMap(refBy);
		String name = refMap.getAsString("name");

		// Splits at the first slash, so "Pkg/folder:svc" gives package "Pkg" and node name
		// "folder:svc"; a name with no slash makes substring throw
		// StringIndexOutOfBoundsException.
		int slashPos = name.indexOf('/');
		String pkgName = name.substring(0, slashPos);
		com.wm.app.b2b.server.Package pkg = PackageAsset.getPackageForName(pkgName);
		String nodeNameStr = name.substring(slashPos + 1, name.length());
		NSName nsName = NSName.create(nodeNameStr);
		// A node missing from the namespace yields null, which the caller drops.
		NSNode nsNode = Namespace.current().getNode(nsName);
		if(nsNode == null)
			return null;

		// Only looks up a bean that already exists; no new bean is created here.
		Asset refAsset = new AssetFactory().create(nsNode, pkg);
		return beanExtr.getExistingBean(refAsset);
	}

	/**
	 * IS beans print name, URI and their own string; other beans print name, class and string;
	 * null prints "null".
	 */
	public static String toString(RegistryBean bean) {
		StringBuilder sb = new StringBuilder();
		if(bean == null)
			sb.append("null");
		else {
			if(bean instanceof ISBean) {
				ISBean isBean = (ISBean)bean;
				sb.append("name: ").append(isBean.getName()).append("; ");
				sb.append("uri: ").append(isBean.getHasURI()).append("; ");
			}
			else {
				sb.append("name: ").append(bean.getName()).append("; ");
				sb.append("class: ").append(bean.getClass().getName()).append("; ");
			}
			sb.append("str: ").append(bean.toString());
		}
		return sb.toString();
	}

	public static List<String> toStrings(Collection<? extends RegistryBean> beans) {
		List<String> strList = new ArrayList<>();
		if(beans != null) {
			for(RegistryBean bean : beans) {
				strList.add(toString(bean));
			}
		}
		return strList;
	}
	

	/**
	 * An unknown name returns null, and a null name throws NullPointerException from the TreeMap
	 * lookup.
	 */
	public static synchronized Class<? extends RegistryBean> getBeanClassForType(String type) {
		if(typesToBeanClasses == null) {
			typesToBeanClasses = new TreeMap<>();
			typesToBeanClasses.put("ESBService",		NSServiceAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ESBDocumentType",	TypeDefAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ESBSpecification", 	SpecServiceAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ESBWSD",			WSDAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ESBPackage",		PackageAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ServiceInterface",	ServiceInterface.REGISTRY_BEAN_CLASS);
			
			typesToBeanClasses.put("IS_Service",			IS_Service.class);
			typesToBeanClasses.put("IS_Type_Definition",	IS_Type_Definition.class);
			typesToBeanClasses.put("IS_Specification",		IS_Specification.class);
			typesToBeanClasses.put("IS_Service_Interface",	IS_Service_Interface.class);
			typesToBeanClasses.put("ISRoutingRule",			RoutingRuleAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("IS_Connection",			ConnectionAsset.REGISTRY_BEAN_CLASS);
			
			typesToBeanClasses.put("TNDocumentType",		TNDocTypeAsset.REGISTRY_BEAN_CLASS);
		}
		
		return typesToBeanClasses.get(type);
	}

	/**
	 * Adds sigBean at most once, and only when it is a type definition carrying the
	 * anonymous-document concept among its types.
	 */
	public static void retractAnonymousSignatureDocType(BeanExtraction beanExtr, Collection<RegistryBean> beansForRetract, RegistryBean sigBean) {
		Concept anonDocCon = AssetType.ANONYMOUS_DOCUMENT_ASSET.getAsConcept(beanExtr);
		if(sigBean instanceof IS_Type_Definition) {
			IS_Type_Definition td = (IS_Type_Definition)sigBean;
			for(Object typ : td.getType_of_IS_TypeDef()) {
				if(anonDocCon.equals(typ)) {
					beansForRetract.add(td);
					return;
				}
			}
		}
	}
	


}
