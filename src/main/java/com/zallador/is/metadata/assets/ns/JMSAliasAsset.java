/*
 * Reads JMS connection aliases from the JMS subsystem's runtime configuration and wraps each one
 * as an asset that holds a fixed set of its settings as strings. getJMSAliases pulls the raw alias
 * list. createAll wraps every entry, while create(String) picks out one entry by name. The
 * constructor copies the FIELD_NAMES values into a sorted map, and setBean hands that map to
 * setSlots after the parent has filled the common connection bean fields.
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
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class JMSAliasAsset extends ConnectionAsset {
	public static final String CLIENTID = "clientID";

	public static final String NWM_BROKERHOST = "nwm_brokerHost";

	public static final String NWM_BROKERLIST = "nwm_brokerList";

	public static final String NWM_BROKERNAME = "nwm_brokerName";

	public static final String NWM_CLIENTGROUP = "nwm_clientGroup";

	public static final String NWM_ENCRYPTED = "nwm_encrypted";

	public static final String NWM_KEYSTORE = "nwm_keystore";

	public static final String NWM_KEYSTORETYPE = "nwm_keystoreType";

	public static final String NWM_TRUSTSTORE = "nwm_truststore";

	public static final String NWM_TRUSTSTORETYPE = "nwm_truststoreType";

	public static final String ALIAS_NAME = "aliasName";

	/**
	 * Keys copied from each alias entry into properties; a key added here is both read by the
	 * constructor and written by setSlots.
	 */
	public static final String[] FIELD_NAMES = { ALIAS_NAME, CLIENTID, NWM_BROKERHOST, NWM_BROKERLIST,
			NWM_BROKERNAME, NWM_CLIENTGROUP, NWM_ENCRYPTED, NWM_KEYSTORE, NWM_KEYSTORETYPE, NWM_TRUSTSTORE,
			NWM_TRUSTSTORETYPE };
	/**
	 * TreeMap keeps the keys sorted, so the slots are passed in the same order on every
	 * extraction.
	 */
	private final Map<String, String> properties = new TreeMap<String, String>();

	public static IData[] getJMSAliases() {
		// The configuration is read again on each call, so createAll and create(String) both see
		// the current aliases.
		IDataMap jmsData = new IDataMap(
				JMSSubsystem.getInstance().getRuntimeConfiguration().getAsData());
			// If the configuration has no "aliasDataList", an empty array is returned.
			IData[] aliases = jmsData.getAsIDataArray("aliasDataList");
			// The empty array lets callers loop over the result without a null check.
			return aliases == null ? new IData[0] : aliases;
	}

	public static Collection<JMSAliasAsset> createAll() {
		Collection<JMSAliasAsset> assets = new ArrayList<JMSAliasAsset>();
		
		IData[] aliasDataList =getJMSAliases();
		
		// One asset per entry, in configuration order; two entries with the same alias name give
		// two assets.
		for(IData aliasDatum : aliasDataList){
			IDataMap adm = new IDataMap(aliasDatum);
			assets.add(create(adm));
		}
		return assets;
	}

	public static JMSAliasAsset create(IDataMap dm) {
		// An entry without aliasName yields an asset whose name is null.
		String name = dm.getAsString(ALIAS_NAME);
		return new JMSAliasAsset(name, dm);
	}
	
	/**
	 * Linear, case-sensitive search that returns the first matching alias or null; aliasName must
	 * not be null because equals is called on it.
	 */
	public static JMSAliasAsset create(String aliasName) {
		IData[] aliasDataList =getJMSAliases();
		
		for(IData aliasDatum : aliasDataList){
			IDataMap adm = new IDataMap(aliasDatum);
			String name = adm.getAsString(ALIAS_NAME);
			if(aliasName.equals(name)){
				return create(adm);
			}
		}
		return null;
	}

	public JMSAliasAsset(String name, IDataMap dm) {
		// The alias name is passed for both of the last two arguments, and the first three are
		// null.
		super(null, null, null, name, name);
		for (String fieldName : FIELD_NAMES) {
				Object val = dm.get(fieldName);				
				// Absent keys are stored as null rather than left out, so every FIELD_NAMES key is
				// present; other values are kept as their toString text.
				properties.put(fieldName, val == null?null:val.toString());
		}
	}

	public AssetType getType() {
		return AssetType.JMS_ALIAS;
	}

	public AssetLocationType getLocation() {
		return null;
	}

	public AssetCategoryType getCategory() {
		return AssetCategoryType.JMS;
	}
	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean)
			throws BeanExtractionException {
		// A bean that is not an IS_Connection makes this cast throw ClassCastException.
		setBean(beanExtr, (IS_Connection) bean);		
	}
	@Override
	public void setBean(BeanExtraction beanExtr, IS_Connection connBean) throws BeanExtractionException {
		// The parent's connection fields are set first, then the alias properties are added as
		// slots.
		super.setBean(beanExtr, connBean);
		setSlots(beanExtr, connBean, properties);
	}
}
