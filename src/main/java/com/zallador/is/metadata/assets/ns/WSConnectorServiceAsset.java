/*
 * Describes a flow service generated for one operation of a consumer web service descriptor. The
 * constructor records the parent descriptor's name and resolves the operation by matching the
 * service's node name against the descriptor's port types and operations. doExtraction links the
 * service to its parent descriptor both as a use and as a parent, and records the operation as a
 * literal. setHas_Parent adds the parent descriptor's existing bean to the service bean's parents.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.ReferencedAsset;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.URIFactory;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

public class WSConnectorServiceAsset extends FlowServiceAsset {

    /**
     * Full namespace name of the parent descriptor as returned by getParentWSD; doExtraction
     * handles null when it builds the display name.
     */
    private final String _parentConsumer;
    private final String _operation;

    public WSConnectorServiceAsset(FlowSvcImpl wsc, com.wm.app.b2b.server.Package pkg) {
        super(wsc, pkg);
        _parentConsumer = wsc.getParentWSD();
        // the operation name is resolved at asset creation time instead of extraction time
        _operation = findOperationName(wsc);
    }

    /**
     * Expects the node name to be the port type name, an underscore and the operation name. With
     * port type Calc and operations add and sub, the name Calc_sub returns sub. The first binder
     * and operation that match are used, and null is returned when none match.
     */
    public final String findOperationName(String wscName, NSWSDescriptor wsd) {
        WSBinder[] binders = wsd.getBinders();
        for (WSBinder binder : binders) {
            String portTypeName = binder.getPortTypeName();
            if (wscName.startsWith(portTypeName)) {
                String[] opnNames = binder.getOperationNames();
                for (String opnName : opnNames) {
                    if (wscName.equals(portTypeName + "_" + opnName)) {
                        return opnName;
                    }
                }
            }
        }
        return null;
    }

    public final String findOperationName(FlowSvcImpl wsc) {
        NSName nsName = NSName.create(wsc.getParentWSD());
        // Looks the descriptor up in the current namespace, so the namespace must be loaded when
        // the asset is constructed; any other node type gives a null operation.
        NSNode nsNode = Namespace.current().getNode(nsName);
        String wscName = wsc.getNSName().getNodeName().toString();
        if (nsNode instanceof NSWSDescriptor) {
            return findOperationName(wscName, (NSWSDescriptor) nsNode);
        } else {
            return null;
        }
    }

    public String getParentConsumer() {
        return _parentConsumer;
    }

    public String getOperation() {
        return _operation;
    }

    public String getJAXRClassification() {
        return "ESBWSConnectorServiceAsset";
    }

    public void doExtraction(IExtraction extraction) throws APException {
    	super.doExtraction(extraction);
        String parent = getParentConsumer();
        String Namespace_Local = ".wsdl";
        String ThisDocFullName = parent;
		URI refUri = URIFactory.createURI("ns", Namespace_Local, ThisDocFullName, APConfiguration.getInstance().getIdentifier());
    	boolean isContained = false;
        String parentDisplayName = (parent == null ? null : NSName.create(parent).getNodeName().toString());
        // The same non-contained reference to the consumer descriptor is added under both Uses and
        // HasParent.
        String[] fieldNames = new String[]{"Uses","HasParent"};
        ReferencedAsset ref = new ReferencedAsset("ESBWSDConsumerAsset", refUri, parent, parentDisplayName);
        for (String fieldName : fieldNames) {
            extraction.addReference(this, fieldName, ref, isContained);
        }
        // The operation is added as a literal even when it was not resolved and is null.
        extraction.addLiteral(this, "Uses", getOperation());
    }
    
    protected void setHas_Parent(BeanExtraction beanExtr, IS_Service svcBean) {
    	// Existing parents are kept after null entries are removed; if the bean has none, a new
    	// list is started.
    	Collection<RegistryBean> parents = svcBean.getHas_Parent();
		if(parents == null) {
			parents = new ArrayList<RegistryBean>();
		} else {
			cleanupNULLs(parents);
		}
		
		// The descriptor bean is found by its logical URI in the WSD category, built from the
		// parent's name.
		String wsdURI = createURI(AssetCategoryType.WSD, _parentConsumer, URIFactory.UriType.Logical).toString();
		RegistryBean wsdBean = beanExtr.getExistingBean(IS_Service_Interface.class, wsdURI);
		addBeanToCollection(parents, wsdBean, wsdURI);
		svcBean.setHas_Parent(parents);
    }

    public AssetType getType() {
        return AssetType.WS_CONNECTOR_SERVICE;
    }
}
