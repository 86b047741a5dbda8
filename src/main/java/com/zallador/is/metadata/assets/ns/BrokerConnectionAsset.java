/*
 * Describes the Broker connection configured on the local Integration Server as a connection
 * asset. getBrokerSettings reads the settings from updated transport properties or from the live
 * broker transport factory, getAsMap packs them into a sorted map, and the factories wrap that map
 * in an asset. The constructor copies the FIELD_NAMES entries into a string map, and setBean turns
 * that map into registry slots after the common connection fields are set.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class BrokerConnectionAsset extends ConnectionAsset {
	// Broker conn Beans slot constants
	public static final String BROKERHOST = "brokerHost";
	public static final String BROKERNAME = "brokerName";
	public static final String CLIENTGROUPNAME = "clientGroupName";
	public static final String CLIENTAUTH = "clientAuth";
	public static final String CLIENTPREFIX = "CLIENTPREFIX";
	public static final String BROKERUSER = "brokerUser";
	public static final String BROKERPASSWORD = "brokerPassword";
	public static final String CERTFILE = "certfile";
	public static final String CERTFILETYPE = "certfileType";
	public static final String TRUSTSTORE = "truststore";
	public static final String TRUSTSTORETYPE = "truststoreType";
	public static final String DNAME = "dname";
	public static final String ISENCRYPTED = "isEncrypted";
	public static final String PASSWORD = "password";
	public static final String ISCONNECTED = "isConnected";

	/**
	 * This is the set of keys copied into slots; PASSWORD and BROKERPASSWORD are not in it, so
	 * those values are never copied even though getAsMap stores them.
	 */
	public static final String[] FIELD_NAMES = { BROKERHOST, BROKERNAME,
			BROKERUSER, CERTFILE, CERTFILETYPE, CLIENTAUTH,
			CLIENTGROUPNAME, CLIENTPREFIX, DNAME, ISCONNECTED, ISENCRYPTED,
			TRUSTSTORE, TRUSTSTORETYPE };

	/////////////
	// Helpers
	/////////////

	/**
	 * Retrieve the local webMethods IS Broker settings as an IDataMap
	 */
	public static IDataMap getBrokerSettings() {
		// The live factory is needed in both branches. Connection state and the client prefix
		// always come from the factory and Configurator, even when the other values are read from
		// transport properties.
		BrokerTransportFactory transFac = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
		boolean isConnected = transFac.isConnected();
		String clientPrefix = Configurator.getClientPrefix();
		// After a transport properties update, the values under BROKERTRANSPORTFACTORY, ENDPOINTS,
		// DEFAULT_ENDPOINT are used instead of the factory getters.
		if (Configurator.isTransportPropsUpdated()){
			// Read the settings from the default endpoint of the updated transport properties
			IDataMap props = new IDataMap(Configurator.getTransportProps());
			Object defEndPtObj = props.getNested(new Object[] { "BROKERTRANSPORTFACTORY", "ENDPOINTS", "DEFAULT_ENDPOINT"});
			if (defEndPtObj instanceof IData){
				IDataMap defEndPtMap = new IDataMap((IData)defEndPtObj);
				return new IDataMap(getAsMap(
					defEndPtMap.getAsString(BROKERHOST),
					defEndPtMap.getAsString(BROKERNAME),
					defEndPtMap.getAsString(BROKERPASSWORD),
					defEndPtMap.getAsString(BROKERUSER),
					defEndPtMap.getAsString(CERTFILE),
					defEndPtMap.getAsString(CERTFILETYPE),
					defEndPtMap.getAsString(CLIENTAUTH),
					defEndPtMap.getAsString(CLIENTGROUPNAME),
					clientPrefix,
					defEndPtMap.getAsString(DNAME),
					isConnected,
					defEndPtMap.getAsBoolean(ISENCRYPTED),
					defEndPtMap.getAsString(PASSWORD),
					defEndPtMap.getAsString(TRUSTSTORE),
					defEndPtMap.getAsString(TRUSTSTORETYPE)
					));
			} else {
				// A missing default endpoint, or one that is not an IData, gives null here. There
				// is no fallback to the factory values.
				return null;
			}
		}
		return new IDataMap(
				getAsMap(
					transFac.getBrokerHost(),
					transFac.getBrokerName(),
					transFac.getBrokerPassword(),
					transFac.getBrokerUser(),
					transFac.getCertfile(),
					transFac.getCertfileType(),
					transFac.getClientAuth(),
					transFac.getClientGroup(),
					clientPrefix,
					transFac.getDname(),
					isConnected,
					transFac.isEncrypted(),
					transFac.getPassword(),
					transFac.getTruststore(),
					transFac.getTruststoreType()
				)
		);
	}
	
	/**
	 * Keys iterate in natural String order because the map is a TreeMap, so the uppercase
	 * CLIENTPREFIX comes before every lowercase key. The two flags are autoboxed to Boolean, so
	 * casting those values to String fails. The constructor converts them with toString instead,
	 * giving "true" or "false".
	 */
	public static Map<String,String> getAsMap(
		String brokerHost,
		String brokerName,
		String brokerPassword,
		String brokerUser,
		String certfile,
		String certfileType,
		String clientAuth,
		String clientGroupName,
		String clientPrefix,
		String dname,
		boolean isConnected,
		boolean isEncrypted,
		String password,
		String truststore,
		String truststoreType
	){
		// Raw map: the boolean flags are stored as Boolean values
		Map map = new TreeMap<String,String>();
		map.put(BROKERHOST, brokerHost);
		map.put(BROKERNAME, brokerName);
		map.put(BROKERPASSWORD, brokerPassword);
		map.put(BROKERUSER, brokerUser);
		map.put(CERTFILE, certfile);
		map.put(CERTFILETYPE, certfileType);
		map.put(CLIENTAUTH, clientAuth);
		map.put(CLIENTGROUPNAME, clientGroupName);
		map.put(CLIENTPREFIX, clientPrefix);
		map.put(DNAME, dname);
		map.put(ISCONNECTED, isConnected);
		map.put(ISENCRYPTED, isEncrypted);
		map.put(PASSWORD, password);
		map.put(TRUSTSTORE, truststore);
		map.put(TRUSTSTORETYPE, truststoreType);
		return map;
	}
	

	///////////////
	// Factories
	///////////////

	public static Collection<BrokerConnectionAsset> createAll() {
		Collection<BrokerConnectionAsset> assets = new ArrayList<BrokerConnectionAsset>();
		IDataMap bs = getBrokerSettings();
		// The returned list holds exactly one asset, built from the local settings.
		assets.add(create(bs));
		return assets;
	}

	public static BrokerConnectionAsset create(IDataMap dm) {
		String name = dm.getAsString(BROKERNAME);
		return new BrokerConnectionAsset(name, dm);
	}

	/**
	 * Returns an asset only when the requested name equals the configured broker name. A request
	 * for any other name, or a configuration with no broker name, gives null. brokerName must not
	 * be null, since equals is called on it.
	 */
	public static BrokerConnectionAsset create(String brokerName) {
		IDataMap bs = getBrokerSettings();
		String name = bs.getAsString(BROKERNAME);
		return (brokerName.equals(name)) ? new BrokerConnectionAsset(name, bs)
				: null;
	}

	/**
	 * Broker Connection constructor.
	 * 
	 * @param name
	 *            the broker name.
	 * @param dm
	 *            the broker settings.
	 */
	public BrokerConnectionAsset(String name,
			IDataMap dm) {
		// A broker connection has no namespace node, namespace name or package, so these are
		// passed as null. The broker name is used as both the name and the display name.
		super(null, // node
				null, // nsName
				null, // pkg
				name,
				name);
		// properties is already set here, because instance field initialisers run as soon as super
		// returns, even though the field is declared below. Null values stay null and are later
		// skipped by setSlots.
		for (String fieldName : FIELD_NAMES) {
			Object val = dm.get(fieldName);
			properties.put(fieldName, (val == null) ? null : val.toString());
		}
	}

	// ////////////////
	// Properties
	// ////////////////

	private final Map<String, String> properties = new TreeMap<String, String>();

	// ////////////////
	// IAsset
	// ////////////////

	@Override
	public AssetType getType() {
		return AssetType.BROKER_CONNECTION;
	}

	@Override
	public AssetLocationType getLocation() {
		return null;
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.BROKER;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean)
			throws BeanExtractionException {
		// A bean that is not an IS_Connection fails here with ClassCastException.
		setBean(beanExtr, (IS_Connection) bean);
	}

	@Override
	public void setBean(BeanExtraction beanExtr, IS_Connection connBean)
			throws BeanExtractionException {
		// Common connection fields are set first. Then one slot is added for each non-null
		// property, in the sorted key order of properties.
		super.setBean(beanExtr, connBean);
		setSlots(beanExtr, connBean, properties);
	}
}
