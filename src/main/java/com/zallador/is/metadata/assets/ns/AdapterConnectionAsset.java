/*
 * Represents an adapter connection namespace node (type ConnectionData) as a registry connection
 * asset. The constructor reads the node's encoded IRTNODE_PROPERTY entry and decodes it into an
 * IData. It keeps the connection properties and the adapter and connection factory type names, and
 * passes the two names to the wm.art.metadata service. setBean then writes an IS_Connection bean:
 * name, description and type concept, one slot per stored connection property, and a uses link
 * from each referencing service or routing-rule bean to this connection.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.is.log.Log;
import com.zallador.is.metadata.beans.ISRoutingRule;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.resources.APStrings;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.APLog;
import com.zallador.metadata.Registry;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

public class AdapterConnectionAsset extends ConnectionAsset {

	public static final Class< ? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Connection.class;

	public static final String NSNODE_TYPE = "ConnectionData";

	/**
	 * These stay null when the node has no encoded property entry or when it fails to decode;
	 * setBean then adds no property slots.
	 */
	private String _adapterTypeName = null;
	private String _connectionFactoryTypeName = null;
	private IData _connectionProperties = null;
	
	public static final String KEY_IRTNODE_PROPERTY_ENC = "IRTNODE_PROPERTY";
	public static final String KEY_IRTNODE_PROPERTIES   = "IRTNODE_PROPERTIES";
	public static final String KEY_IRTNODE_VERSION		= "IRTNODE_VERSION";
	public static final String KEY_CONNECTION_NAME		= "connectionName";
	public static final String KEY_CONNECTION_PROPS		= "connectionProperties";
	public static final String UTF = "UTF8";
	
	
	public static final String KEY_ADAPTER_TYPE_NAME			= "adapterTypeName";
	public static final String KEY_CONNECTION_FACTORY_TYPE_NAME	= "connectionFactoryTypeName";
	public static final String KEY_CONNECTION_FACTORY_TYPE		= "connectionFactoryType";
	public AdapterConnectionAsset(NSNode conn, com.wm.app.b2b.server.Package pkg) 
	{
		super(conn, pkg);
		IData data = conn.getAsData();
		IDataCursor idc = data.getCursor();
		String irtNodeProperty = IDataUtil.getString(idc, KEY_IRTNODE_PROPERTY_ENC);
		idc.destroy();
		if (irtNodeProperty != null) {
			// decode returns null on failure; the fields then stay null.
			IData properties = decode(irtNodeProperty);
			if (properties == null) {
				return;
			}
			IDataCursor pdc = properties.getCursor();
			_connectionProperties = IDataUtil.getIData(pdc, KEY_CONNECTION_PROPS);
			_adapterTypeName = IDataUtil.getString(pdc, KEY_ADAPTER_TYPE_NAME);
			_connectionFactoryTypeName = IDataUtil.getString(pdc, KEY_CONNECTION_FACTORY_TYPE_NAME);
			// A fresh pipeline carries the adapter and factory type names to the metadata service;
			// the factory name goes under the key connectionFactoryType, not
			// connectionFactoryTypeName as read above.
			IData artPipeline = IDataFactory.create();
			IDataCursor adc = artPipeline.getCursor();
			IDataUtil.put(adc, KEY_ADAPTER_TYPE_NAME, _adapterTypeName);
			IDataUtil.put(adc, KEY_CONNECTION_FACTORY_TYPE, _connectionFactoryTypeName);
			adc.destroy();
			try {
				IData output = Service.doInvoke("wm.art.metadata", "getConnectionAdapterMetadata", artPipeline);
				IDataCursor odc = output.getCursor();
				odc.destroy();
			} catch (Exception e) {
				Log.warn(APMessageBundle.ADAPTER_DATA_ERROR, new Object[] { Strings.getErrorText(e, false) });
			}
		}
	}

	// Decodes a Base64-encoded, binary-coded IData; returns null on failure
	protected static IData decode(String str)
	{
		ByteArrayInputStream bis= null;
	    
	    try {
	        // A null argument is not handled here, and the constructor calls this only after a
	        // null check. The finally block closes the stream on both success and failure, and an
	        // error while closing is only traced.
	        byte[] encoded = str.getBytes(UTF); 
	        byte[] decoded = Base64.decode(encoded);
	        IDataBinCoder coder = new IDataBinCoder();
	        bis= new ByteArrayInputStream(decoded);
	        return coder.decode(bis);
	    } catch (UnsupportedEncodingException uee) {
	    	APLog.trace("error decoding: " + uee);
	    } catch (IOException ioe) {
	    	APLog.trace("error decoding: " + ioe);
	    } catch (InvalidDatatypeException ide) {
	    	APLog.trace("error decoding: " + ide);
	    }finally{
	        try {
	            if (bis != null) {
	            	bis.close();
	            }
	        }catch (Exception e) {
	        	APLog.trace("error decoding: " + e);
	        }
	    }
	    return null;
	}
	
	@Override
	public String getJAXRClassification()
	{
		return null;
	}
	
	@Override
	public Class<? extends RegistryBean> getBeanClass()
	{
		return REGISTRY_BEAN_CLASS;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		IS_Connection connBean = (IS_Connection)bean;
		setBean(beanExtr, connBean);
	}

	@Override
	public void setBean(BeanExtraction beanExtr, IS_Connection connBean) throws BeanExtractionException
	{
		// After the base class populates the bean, the name is set to the node's full namespace
		// name and the description to the node's comment.
		super.setBean(beanExtr, connBean);
		connBean.setName(getNSName().getFullName());
		connBean.setDescription( getNode().getComment() );
		Collection<Concept> assetTypes = new ArrayList<>();
		AssetType assetType = getType();
		if (assetType != null) {
			assetTypes.add( assetType.getAsConcept(beanExtr) );
		}
		connBean.setType_Of_IS_Connection(assetTypes);
		try {
			if (_connectionProperties != null) {
				Collection<Slot> slots = connBean.getSlots();
				IDataCursor cur = _connectionProperties.getCursor();
				while(cur.next()) {
					// Each connection property becomes one xs:string slot whose name is the key
					// prefixed by the metadata namespace in braces, so key user gives
					// {namespace}user. A non-String value fails the cast and leaves the loop
					// through the catch below.
					String name 	= "{http://namespaces.zallador.com/webMethods/metadata}" + cur.getKey();
					Registry registry = beanExtr.getBeanRegistry();
					Slot slot 		= registry.createSlot(name, (String)cur.getValue(), "xs:string" );
					slots.add(slot);
				}
			}

			// Beans that reference this asset get this connection added to their uses: services
			// through getUses and routing rules through getUses_Connection; other bean kinds are
			// left alone.
			Collection<RegistryBean> refBeans = BeansUtil.getReferencingBeans(beanExtr, this);
			for(RegistryBean bean : refBeans) {
				if (bean instanceof IS_Service) {
					IS_Service svcBean = (IS_Service)bean;
					Collection<RegistryBean> uses = svcBean.getUses();
					uses.add(connBean);
				} else if (bean instanceof ISRoutingRule) {
					ISRoutingRule rrBean = (ISRoutingRule)bean;
					Collection<RegistryBean> uses = rrBean.getUses_Connection();
					uses.add(connBean);
				}
			}
		} catch(Exception e) {
			// Any failure, from slot creation to the reference lookup, is rethrown wrapped as a
			// BeanExtractionException.
			throw new BeanExtractionException( e );
		}
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.OTHER;
	}
	
	public String getCategoryName() {
	    return APStrings.get("Adapter Connection");
	}
	
	@Override
	public AssetType getType() {
		return AssetType.ADAPTER_CONNECTION;
	}
}
