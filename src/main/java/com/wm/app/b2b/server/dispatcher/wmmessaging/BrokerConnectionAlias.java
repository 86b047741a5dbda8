/*
 * Represents the Broker connection alias, whose connection state and settings live in the broker
 * transport factory registered under "BROKERTRANSPORTFACTORY" and in Configurator rather than in
 * this object. Reading goes through getBrokerSettingsAsData, which takes values from saved
 * transport properties once they have been updated, otherwise from the live factory, and masks
 * passwords. Writing goes through updateFromData or setBrokerSettingsFromData, which copy the same
 * fields into a new property set, turn masked passwords back into stored ones and pass everything
 * to Configurator.updateBrokerSettings. setEnabled chains a read and a write, and _isUpdated and
 * _updatedEnabledFlag record that a change was made through this alias.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.StrategyUtil;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;

public class BrokerConnectionAlias extends ConnectionAlias 
{
    static final String KEY_IS_IS_CLUSTERED = "isISClustered";
    static final String KEY_ISCONNECTED = "isConnected";
    static final String KEY_CLUSTER_ENABLED = "clusterEnabled";
    static final String KEY_LAST_ERROR = "lastError";
    static final String KEY_EXACTLY_ONCE_SUPPORTED = "exactlyOnceSupported";
    static final String KEY_UUID = "UUID";
    static final String KEY_STATUS = "STATUS";
    static final String KEY_DOCNAME = "DOCNAME";
    /**
     * Mask written in place of a non-empty password by getBrokerSettingsAsData; massagePassword
     * recognises exactly this string on the way back, so a read, edit and write cycle keeps the
     * stored password.
     */
    public static final String PASSWORD_STRING = "*****";
	/**
	 * Set by updateFromData and setEnabled and never cleared here; reported by getAsData when
	 * runtime data is requested.
	 */
	private boolean _isUpdated = false;
	/**
	 * Starts empty and holds "true" or "false" after setEnabled; updateFromData falls back to it
	 * when the input has no BROKERCONFIGURATION.
	 */
	private String _updatedEnabledFlag = "";
	
	protected BrokerConnectionAlias(IData data) 
		throws Exception
	{ 
		// Only the generic alias fields are read here; broker settings are not taken from this
		// data.
		super.init(data);
	}

	@Override
	public TYPE getType() { return TYPE.BROKER; }

	@Override
	public boolean isConnected() 
	{
		BrokerTransportFactory transFac = (BrokerTransportFactory)
				CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
		// With no factory registered the alias counts as disconnected.
		if (transFac == null) return false;
		return Boolean.valueOf(transFac.isConnected());
	}

	@Override
	public boolean canStart() {
		// The alias opens and closes nothing itself: it cannot be started, and startConnection and
		// stopConnection are empty.
		return false;
	}

	@Override
	protected void startConnection() throws Exception {
	}
	
	@Override
	protected void stopConnection() {
	}

	@Override
	public boolean useCSQ() {
		// This alias reports no use of the client-side queue, while getCSQCount still returns the
		// server-wide outbound count.
		return false;
	}
	/**
	 * The data may have broker configurations as well, so handle that as well.
	 */
	public void updateFromData(IData data) throws MessagingSubsystemException
	{
		// The flag is set first, so it stays set even if setFromData or the broker update fails
		// afterwards.
		_isUpdated = true;
		setFromData(data);
		
		// update the broker configuration 
		IDataCursor pic = data.getCursor();
		// get the broker properties
		IData transportProps = IDataFactory.create();
		IDataCursor tpc = transportProps.getCursor();
				tpc.insertAfter("brokerHost", IDataUtil.getString(pic, "brokerHost"));
				tpc.insertAfter("brokerName", IDataUtil.getString(pic, "brokerName"));
				tpc.insertAfter("clientGroupName", IDataUtil.getString(pic, "clientGroupName"));	
    	// isClientPrefixShared is copied only when the input has that key, so an absent key leaves
    	// the setting out of the update instead of writing null.
    	if(pic.first("isClientPrefixShared"))
    		tpc.insertAfter("isClientPrefixShared", IDataUtil.getString(pic, "isClientPrefixShared"));		
				tpc.insertAfter("clientAuth", IDataUtil.getString(pic, "clientAuth"));
				tpc.insertAfter("brokerUser", IDataUtil.getString(pic, "brokerUser"));
				// A masked "*****" value is replaced by the stored password, so data read from
				// getBrokerSettingsAsData can be resubmitted without overwriting the real password
				// with the mask.
				String brokerPassword= massagePassword(IDataUtil.getString(pic, "brokerPassword"), "brokerPassword");
				tpc.insertAfter("brokerPassword", brokerPassword);
				tpc.insertAfter("certfile", IDataUtil.getString(pic, "certfile"));
				tpc.insertAfter("certfileType", IDataUtil.getString(pic, "certfileType"));
				tpc.insertAfter("truststore", IDataUtil.getString(pic, "truststore"));
				tpc.insertAfter("truststoreType", IDataUtil.getString(pic, "truststoreType"));
				String password= massagePassword(IDataUtil.getString(pic, "password"), "password");
				tpc.insertAfter("password", password);
				tpc.insertAfter("dname", IDataUtil.getString(pic, "dname"));
				String isEncrypted = IDataUtil.getString(pic, "isEncrypted");
				
				// Only the exact lower-case "true" enables encryption; "TRUE", null or anything
				// else is written as "false".
				if (isEncrypted != null && isEncrypted.equals("true"))
					tpc.insertAfter("isEncrypted", "true");
				else
					tpc.insertAfter("isEncrypted", "false");
				
		// BROKERCONFIGURATION is taken from the input, then from _updatedEnabledFlag if that is
		// "true" or "false" in any case, then from Configurator's current setting. Example: no
		// input value after setEnabled(false) gives "false"; with the initial empty flag the
		// current setting is used. A resolved value is also written back into the caller's data.
		String isBrokerConfigured = IDataUtil.getString(pic, "BROKERCONFIGURATION");
		
		// if the broker configuration was not explicitly set externally but the enabled has been updated, we will set as brokerConfig as enabled  
		if(isBrokerConfigured == null)
			{
			if(_updatedEnabledFlag != null && (_updatedEnabledFlag.equalsIgnoreCase("true") || _updatedEnabledFlag.equalsIgnoreCase("false")))
				isBrokerConfigured = _updatedEnabledFlag;
			else
				isBrokerConfigured = String.valueOf(Configurator.isBrokerConfigured());
	
			tpc.insertAfter("BROKERCONFIGURATION", isBrokerConfigured);
			pic.insertAfter("BROKERCONFIGURATION", isBrokerConfigured);
			}
		String clientPrefix = IDataUtil.getString(pic, "CLIENTPREFIX");
		// Only the cursor is released; transportProps keeps its entries for the update below.
		tpc.destroy();
		
		try
		{
			Configurator.updateBrokerSettings(transportProps, isBrokerConfigured, clientPrefix);
			// The caller's data gets this message only when the update returns without an
			// IOException.
			pic.insertAfter("message", "Broker settings updated");
		}
        catch(IOException ioe)
		{
        	
        	// An IOException is only printed, and "Broker settings updated" is not added.
        	ioe.printStackTrace();
        }
		pic.destroy();
			
	}
	
	@Override
	public void setFromData(IData data) throws MessagingSubsystemException
	{
		super.setFromData(data);
	}
	/**
	 * Updates the broker settings from the given data.
	 * @param pipeline Broker related data
	 */
	public void setBrokerSettingsFromData(IData pipeline) 
	{

		// Same field copy as updateFromData, but BROKERCONFIGURATION is used exactly as given,
		// with no fallback, and the alias flags are left untouched.
		IDataCursor pic = pipeline.getCursor();
		// get the broker properties
		IData transportProps = IDataFactory.create();
		IDataCursor tpc = transportProps.getCursor();
				tpc.insertAfter("brokerHost", IDataUtil.getString(pic, "brokerHost"));
				tpc.insertAfter("brokerName", IDataUtil.getString(pic, "brokerName"));
				tpc.insertAfter("clientGroupName", IDataUtil.getString(pic, "clientGroupName"));	
				
    	if(pic.first("isClientPrefixShared"))
    		tpc.insertAfter("isClientPrefixShared", IDataUtil.getString(pic, "isClientPrefixShared"));
    	
				tpc.insertAfter("clientAuth", IDataUtil.getString(pic, "clientAuth"));
				tpc.insertAfter("brokerUser", IDataUtil.getString(pic, "brokerUser"));
				String brokerPassword= massagePassword(IDataUtil.getString(pic, "brokerPassword"), "brokerPassword");
				tpc.insertAfter("brokerPassword", brokerPassword);
				tpc.insertAfter("certfile", IDataUtil.getString(pic, "certfile"));
				tpc.insertAfter("certfileType", IDataUtil.getString(pic, "certfileType"));
				tpc.insertAfter("truststore", IDataUtil.getString(pic, "truststore"));
				tpc.insertAfter("truststoreType", IDataUtil.getString(pic, "truststoreType"));
				String password= massagePassword(IDataUtil.getString(pic, "password"), "password");
				tpc.insertAfter("password", password);
				tpc.insertAfter("dname", IDataUtil.getString(pic, "dname"));
				String isEncrypted = IDataUtil.getString(pic, "isEncrypted");
				
				if (isEncrypted != null && isEncrypted.equals("true"))
					tpc.insertAfter("isEncrypted", "true");
				else
					tpc.insertAfter("isEncrypted", "false");

		String isBrokerConfigured = IDataUtil.getString(pic, "BROKERCONFIGURATION");
		String clientPrefix = IDataUtil.getString(pic, "CLIENTPREFIX");
	
		tpc.destroy();
		
		try
		{
			Configurator.updateBrokerSettings(transportProps, isBrokerConfigured, clientPrefix);
			pic.insertAfter("message", "Broker settings updated");
		}
        catch(IOException ioe)
		{
           // Save failures are logged; no success message is added.
           Server.logError(ioe);
        }
		pic.destroy();
	}
	/**
	 * Returns the stored password for the given key
	 * when the value is the password mask, otherwise
	 * the value itself.
	 *
	 * @param pwValue the password value, possibly masked
	 * @param pwKey the key for the password
	 * @returns the password to use for the
	 * specified key.
	 */
	private static String massagePassword(
		String pwValue,
		String pwKey)
	{
		String password = null;
		
		// Only an exact match of the mask leads to a lookup; any other value, including null or an
		// empty string, is returned unchanged.
		if (PASSWORD_STRING.equals(pwValue))
		{
			BrokerTransportFactory transFac = (BrokerTransportFactory)
					CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
			// The transport-properties-updated flag is handed to the factory getters as their
			// argument.
			boolean getFromDisk = Configurator.isTransportPropsUpdated();
			// Any key other than "brokerPassword" is treated as the SSL key store password. Without
			// a registered factory the password is read from disk.
			if (transFac == null)
				password = BrokerTransportFactory.retrievePassword("brokerPassword".equals(pwKey) ? pwKey : "password");
			else if("brokerPassword".equals(pwKey))
				password = transFac.getBrokerPassword(getFromDisk);
			else 
				password = transFac.getPassword(getFromDisk);
		}
		else
		{
			password = pwValue;
		}
		
		return password;
	}

	@Override
	public IData getAsData(boolean includeRuntimeData)
	{
		// Generic alias data and broker settings are always included; the two update flags are
		// added only for runtime data.
		IData data = super.getAsData(includeRuntimeData);
		getBrokerSettingsAsData(data);
		IDataCursor ic = data.getCursor(); 
		if(includeRuntimeData)
		{  
			IDataUtil.put(ic, "isUpdated", _isUpdated);
			IDataUtil.put(ic, "updatedEnabledFlag", _updatedEnabledFlag);	
		}
		return data;
	}
	/**
	 * Adds the broker specific setting information to the passed in data.
	 * @param pipeline Pipeline passed to populate with broker settings
	 */
	public void getBrokerSettingsAsData(IData pipeline) 
	{
		boolean isUpdated = false;
		String brokerHost = null;
		String brokerName = null;
		String clientGroup = null;
		String clientAuth = null;
		String brokerUser = null;
		String brokerPassword = null;
		String certFile = null;
		String certFileType = null;
		String truststore = null;
		String truststoreType = null;
		String password = null;
		String dName = null;
		String isEncrypted = null;
		String isConnected = null;
		String clientPrefix = null;
		
		String brokerFactoryKey = "BROKERTRANSPORTFACTORY";
			
		// if need to fetch from disk, use configurator instead of transportFactory
		BrokerTransportFactory transFac = (BrokerTransportFactory)CommsFactory.getFactory(brokerFactoryKey); 
		// Source order: saved transport properties after an update, otherwise the live factory;
		// with neither, every setting stays null.
		isUpdated = Configurator.isTransportPropsUpdated();
		if(isUpdated)
		{
			IData props = Configurator.getTransportProps();
			IDataCursor tPropsCr = props.getCursor();
			// Settings sit at BROKERTRANSPORTFACTORY → ENDPOINTS → DEFAULT_ENDPOINT; if any level
			// is missing, the settings stay null and the factory is not consulted.
			if(tPropsCr.first(brokerFactoryKey))
			{
			    IData bTranportFactory = (IData)tPropsCr.getValue();
				IDataCursor bTranportFactoryCr = bTranportFactory.getCursor();
				if(bTranportFactoryCr.first("ENDPOINTS"))
				{
					IData endpoints = (IData)bTranportFactoryCr.getValue();
					IDataCursor endpointsCr = endpoints.getCursor();
					if(endpointsCr.first("DEFAULT_ENDPOINT"))
					{
						IData dEp = (IData)endpointsCr.getValue();
						IDataCursor dEpCr = dEp.getCursor();
						if (dEpCr.first("brokerHost")) {
							brokerHost = (String)dEpCr.getValue();
						}
						if (dEpCr.first("brokerName")) {
							brokerName = (String)dEpCr.getValue();
						}
						if (dEpCr.first("clientGroupName")) {
							clientGroup = (String)dEpCr.getValue();
						}
						if (dEpCr.first("clientAuth")) {
							clientAuth = (String)dEpCr.getValue();
						} 
						if (dEpCr.first("brokerUser")) {
							brokerUser = (String)dEpCr.getValue();
						}
						if (dEpCr.first("brokerPassword")) {
							brokerPassword = (String)dEpCr.getValue();
						}
						if (dEpCr.first("certfile")) {
							certFile = (String)dEpCr.getValue();
						}
						if (dEpCr.first("certfileType")) {
							certFileType = (String)dEpCr.getValue();
						}
						if (dEpCr.first("truststore")) {
							truststore = (String)dEpCr.getValue();
						}
						if (dEpCr.first("truststoreType")) {
							truststoreType = (String)dEpCr.getValue();
						}
						if (dEpCr.first("dname")) {
							dName = (String)dEpCr.getValue();
						}
						if (dEpCr.first("isEncrypted")) {
							isEncrypted = (String)dEpCr.getValue();
						} 
						if (dEpCr.first("password")) {
							password = (String)dEpCr.getValue();
						}
						dEpCr.destroy();
					}
					endpointsCr.destroy();
				}
				bTranportFactoryCr.destroy();
			}
			tPropsCr.destroy();
		}
		else if (transFac != null)
		{
			brokerHost = transFac.getBrokerHost();
			brokerName = transFac.getBrokerName();
			clientGroup = transFac.getClientGroup();
			clientAuth = transFac.getClientAuth();
			brokerUser = transFac.getBrokerUser();
			brokerPassword = transFac.getBrokerPassword();
			certFile = transFac.getCertfile();
			certFileType = transFac.getCertfileType();
			truststore = transFac.getTruststore();
			truststoreType = transFac.getTruststoreType();
			password = transFac.getPassword();
			dName = transFac.getDname();
			isEncrypted = String.valueOf(transFac.isEncrypted());
		}
		// Connection status always comes from the factory, even when settings came from saved
		// properties; no factory gives "false".
		isConnected = String.valueOf(transFac != null && transFac.isConnected());
		clientPrefix = Configurator.getClientPrefix();
		
		IDataCursor pic = pipeline.getCursor();
		pic.insertAfter("isUpdated", isUpdated);
		pic.insertAfter("brokerHost", brokerHost);
		pic.insertAfter("brokerName", brokerName);
		pic.insertAfter("clientGroupName", clientGroup);
		pic.insertAfter("isClientPrefixShared", Boolean.toString(Configurator.isClientPrefixShared()));
		pic.insertAfter(KEY_IS_IS_CLUSTERED, Boolean.toString(Configurator.isISClustered()));
		pic.insertAfter("clientAuth", clientAuth);
		pic.insertAfter("brokerUser", brokerUser);
		// A non-empty password becomes the mask and an empty or missing one null, so "secret"
		// becomes "*****" and "" becomes null; the real value never reaches this data.
		if(brokerPassword != null && brokerPassword.length() > 0) {
		pic.insertAfter("brokerPassword", PASSWORD_STRING);
		}
		else {
			pic.insertAfter("brokerPassword", null);
		}
		pic.insertAfter("certfile", certFile);
		pic.insertAfter("certfileType", certFileType);
		pic.insertAfter("truststore", truststore);
		pic.insertAfter("truststoreType", truststoreType);
		if(password != null && password.length() > 0) {
			pic.insertAfter("password", PASSWORD_STRING);
		}
		else {
			pic.insertAfter("password", null);
		}
		// A handle is added only for basic or ssl authentication, compared ignoring case: basic
		// refers to brokerPassword, ssl to password; any other value adds no handle.
		if (clientAuth != null) {
			if (clientAuth.equalsIgnoreCase("basic"))
					pic.insertAfter("handle", Configurator.constructPasswordHandle("brokerPassword"));
			else if (clientAuth.equalsIgnoreCase("ssl"))
					pic.insertAfter("handle", Configurator.constructPasswordHandle("password"));
		}
		pic.insertAfter("dname", dName);
		pic.insertAfter("isEncrypted", isEncrypted);
		pic.insertAfter("isConnected", isConnected);
		pic.insertAfter("CLIENTPREFIX", clientPrefix);
		// With no factory the last error is reported as null.
		pic.insertAfter(KEY_LAST_ERROR, transFac == null ? null : transFac.getLastError());
		pic.destroy();
	}
	
	/**
	 * Enables or disables the Broker configuration.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Flags are recorded first; then the current settings, masked passwords included, are
		// read, BROKERCONFIGURATION is replaced and the set is written back, where massagePassword
		// restores the masked passwords.
		_isUpdated = true;
		_updatedEnabledFlag = String.valueOf(enabled);
		IData data = IDataFactory.create();
		getBrokerSettingsAsData(data); //get the current one
		IDataCursor ic = data.getCursor();
		//change the enabled
		IDataUtil.put(ic, "BROKERCONFIGURATION", String.valueOf(enabled));
		//Now Set
		setBrokerSettingsFromData(data);
	
	}
	
	@Override
	public boolean isEnabled() {
		// Read from Configurator each time, not from _updatedEnabledFlag, so it reflects the saved
		// configuration.
		return Configurator.isBrokerConfigured();
	}

	@Override
	public long getCSQCount()
	{
	    return StrategyUtil.getOutboundMessageCount();
	}
}
