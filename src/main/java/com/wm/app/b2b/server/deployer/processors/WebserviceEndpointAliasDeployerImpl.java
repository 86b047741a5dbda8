/*
 * Extracts web service endpoint aliases from a server's configuration into deployable components
 * and recreates them on a target server. On extraction, endpoints of every alias type and
 * transport are listed through WSEndpointManagerFacade. Each one becomes a ComponentConfig whose
 * name encodes its type, transport and alias name, with substitutable properties, references to
 * the aliases it depends on, and its IData saved to the output folder. On deployment, each saved
 * IData is rebuilt with the component's current property values and passed to the addEndpoint
 * server service. Property names written during extraction are read back by the same names during
 * deployment, so both sides must change together.
 */
package com.wm.app.b2b.server.deployer.processors;

import static com.wm.lang.websvc.WSEndpoint.CONSUMER;
import static com.wm.lang.websvc.WSEndpoint.MESSAGE_ADDRESSING;
import static com.wm.lang.websvc.WSEndpoint.PROVIDER;

import com.zallador.util.IDataMap;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.EndpointReference;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class WebserviceEndpointAliasDeployerImpl extends AbstractDeployerImpl 
{
	/**
	 * Key under which extract stores the partner certificate, Base64 encoded, in the saved alias
	 * data; buildDataForDeploy reads it back from the same key to recreate the certificate file on
	 * the target.
	 */
	private static final String PARTNER_CERTIFICATE_CONTENT = "partnerCertificateContent";

	/**
	 * Turns every endpoint alias into one component, counting successes and failures. One bad
	 * endpoint is reported and skipped rather than aborting the whole extraction.
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException 
	{
		List<ComponentConfig> componentConfigs = new ArrayList<>();
		
		//Initialize web service endpoint manager.
		try
		{
			// The endpoint manager is loaded from the source config directory before listing, so
			// the facade calls below see that directory's endpoints; a failure here aborts
			// extraction entirely.
			WSEndpointManagerFacade.initializeEndpointManager(fileHandler.getResources().getConfigDir(), true);
		}
		catch(ServerException e)
		{
			throw new DeployerException(e);
		}

		int successCount = 0;
		int failCount = 0;

		WSEndpoint[][] allEndpoints = null;
		
		try 
		{
			// Any failure while listing is fatal, unlike per-endpoint failures, which are only
			// counted.
			allEndpoints = listAllWebserviceEndpoints();
		} 
		catch (Exception e1) 
		{
			throw new DeployerException(e1);
		}
		
		if(allEndpoints != null)
		{
			
			for(WSEndpoint[] endpoints : allEndpoints)
			{
				for(WSEndpoint endpoint : endpoints)
				{
					// The endpoint's IData is what gets written to the zip file and later reloaded
					// by deploy, so everything deploy needs must be added to it here.
					IData wseaAsIData = WSEndpointManagerFacade.getEndpointAsIData(endpoint);
					// The alias type is stored as a string because buildDataForDeploy reads
					// "aliasType" to choose between consumer, provider and message-addressing
					// handling. That choice compares against the same enum's toString, so the two
					// sides stay consistent.
					IDataUtil.put(wseaAsIData.getCursor(), "aliasType", endpoint.getAliasType().toString());
					
					ComponentConfig componentConfig = null;
					
					try
					{
						// Created before any other step, so a failure further down still has the
						// component at hand for the error report.
						componentConfig = createComponentConfigForWSEndpointAlias(endpoint);
						
						WSEndpoint.MessageInfo messageInfo = endpoint.getMessageInfo();
						if(messageInfo!=null){
							String partnerPublicKeyFileName = messageInfo.getPartnerPublicKeyFileName();
							// The partner certificate file is read from the source side and
							// embedded as Base64 in the alias data, so deploy can write the file
							// out again on a server that does not have it.
							String certificateContent = fileHandler.readBinaryFileAsBase64Content(partnerPublicKeyFileName, false);
							if(certificateContent!=null){
								IDataUtil.put(wseaAsIData.getCursor(), PARTNER_CERTIFICATE_CONTENT, certificateContent);
							}
						}
						// Order matters: substitutable properties and dependency references are
						// attached to componentConfig before its data is written and before it is
						// added to the result list.
						addSubstitutableParameter(componentConfig, endpoint, wseaAsIData);					
						addDependency(componentConfig, endpoint);
						addDataToZipFile(wseaAsIData, componentConfig.getName(), fileHandler);	
						componentConfigs.add(componentConfig);
						successCount++;
					}
					catch(Exception ex)
					{
						// componentConfig may still be null here when creating it failed, so the
						// error handler can receive null.
						handleErrorOnExtract(messages, ex, componentConfig);
						failCount++;
					}

				}
			}
		}
	
		// Reports the totals after all endpoints have been tried. For example, 5 endpoints with 1
		// failure report 4 successes and 1 failure.
		handleSummaryOnExtract(messages, successCount, failCount);
		
		return componentConfigs;
	}

	/**
	 * Queries the three alias kinds (provider, consumer, message addressing) for each of three
	 * transports (HTTP, HTTPS, JMS), giving nine arrays.
	 */
	private WSEndpoint[][] listAllWebserviceEndpoints() throws Exception {
		
		WSEndpoint[][] allEndpoints = null;
		
		WSEndpoint[] providerHTTP = WSEndpointManagerFacade.listProviderEndpoints(TransportType.HTTP);
		WSEndpoint[] consumerHTTP = WSEndpointManagerFacade.listConsumerEndpoints(TransportType.HTTP);
		WSEndpoint[] msgAddrHTTP = WSEndpointManagerFacade.listMsgAddressingEndpoints(TransportType.HTTP);
		WSEndpoint[] providerHTTPS = WSEndpointManagerFacade.listProviderEndpoints(TransportType.HTTPS);
		WSEndpoint[] consumerHTTPS = WSEndpointManagerFacade.listConsumerEndpoints(TransportType.HTTPS);
		WSEndpoint[] msgAddrHTTPS = WSEndpointManagerFacade.listMsgAddressingEndpoints(TransportType.HTTPS);
		WSEndpoint[] providerJMS = WSEndpointManagerFacade.listProviderEndpoints(TransportType.JMS);
		WSEndpoint[] consumerJMS = WSEndpointManagerFacade.listConsumerEndpoints(TransportType.JMS);
		WSEndpoint[] msgAddrJMS = WSEndpointManagerFacade.listMsgAddressingEndpoints(TransportType.JMS);
		
		// Message-addressing arrays come first, so those aliases lead the component list that
		// extract returns, followed by provider and consumer aliases per transport.
		allEndpoints = new WSEndpoint[][]{msgAddrHTTP,msgAddrHTTPS,msgAddrJMS,
				providerHTTP, consumerHTTP, providerHTTPS, consumerHTTPS, providerJMS, consumerJMS};
		return allEndpoints;
	}

	/**
	 * Records the other assets this endpoint needs, as references on the component: proxy,
	 * keystore, truststore, JMS, JNDI, trigger, ACL and other endpoint aliases.
	 */
	private void addDependency(ComponentConfig componentConfig, WSEndpoint wsea)
	{
		// Provider is the only type excluded from proxy and transport keystore references;
		// consumer and message-addressing aliases both count as not provider.
		boolean isProvider = wsea.getAliasType() == WSEndpointAliasType.PROVIDER;

		WSEndpoint.HTTPTransportInfo httpTransportInfo = wsea.getHTTPTransportInfo();
		if(httpTransportInfo != null && !isProvider)
		{
			String proxyAlias = httpTransportInfo.getProxyAlias();
			if(!Strings.isEmpty(proxyAlias))
			{
				ProxyServerAliasDeployerImpl.addProxyAliasReference(componentConfig, proxyAlias);
			}
		}

		// HTTPS aliases may name a proxy and also a keystore alias for the transport.
		WSEndpoint.HTTPSTransportInfo httpsTransportInfo = wsea.getHTTPSTransportInfo();
		if(httpsTransportInfo != null && !isProvider)
		{
			String proxyAlias = httpsTransportInfo.getProxyAlias();
			if(!Strings.isEmpty(proxyAlias))
				ProxyServerAliasDeployerImpl.addProxyAliasReference(componentConfig, proxyAlias);
			
			String keyStoreAlias = httpsTransportInfo.getKeyStoreAlias();
			if(!Strings.isEmpty(keyStoreAlias))
				KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig, keyStoreAlias);
		}

		WSEndpoint.JMSEndpointInfo jmsEndpointInfo  = wsea.getJMSEndpointInfo();
		if(jmsEndpointInfo != null)
		{
			// A provider listens through a JMS trigger, recorded as a "design" reference under a
			// component name derived from the trigger name. A non-provider sends through a JMS
			// connection alias and a JNDI provider alias instead.
			if(isProvider)
			{
				String jmsTriggerName = jmsEndpointInfo.getJmsTriggerName();
				if(!Strings.isEmpty(jmsTriggerName))
					
					componentConfig.addReference(jmsTriggerName,DeployerUtils.formComponentName(jmsTriggerName), jmsTriggerName, "design");

			}
			else
			{
				String jmsConnectionAlias = jmsEndpointInfo.getJmsConnectionAlias();
				if(!Strings.isEmpty(jmsConnectionAlias))
					JMSAliasDeployerImpl.addJMSAliasReference(componentConfig, jmsConnectionAlias);

				String jndiProviderAlias = jmsEndpointInfo.getJndiProviderAlias();
				if(!Strings.isEmpty(jndiProviderAlias)){
					JNDIAliasDeployerImpl.addJNDIAliasReference(componentConfig, jndiProviderAlias);
				}
			}

		}

		// Message-level keystore and truststore references apply to every alias type, unlike the
		// transport ones above.
		WSEndpoint.MessageInfo messageInfo = wsea.getMessageInfo(); 
		if(messageInfo != null)
		{
			String keyStoreAlias = messageInfo.getKeyStoreAlias();
			if(!Strings.isEmpty(keyStoreAlias))
				KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig, keyStoreAlias);

			String trustStoreAlias = messageInfo.getTrustStoreAlias();
			if(!Strings.isEmpty(trustStoreAlias))
				TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentConfig, trustStoreAlias);
		}

		WSEndpoint.MessageAddressingProperties msgAddrProperties = wsea.getMessageAddressingProperties();
		if( null != msgAddrProperties )
		{
		    // Each endpoint in the response-to map gets a reference built from its own name,
		    // transport and type, so it resolves to the component name that extract gives that
		    // endpoint.
		    Map<String, WSEndpoint> responseToMap = msgAddrProperties.getResponseToMap();
		    if(null != responseToMap)
		    {
		    	for(WSEndpoint endPoint: responseToMap.values() )
			    {
			    	addWebserviceEndpointAliasReference(componentConfig, endPoint.getAliasName(),endPoint.getTransportInfo().getTransportType().toString(), endPoint.getAliasType());
			    }
		    }
		}
		
		// Only consumer aliases carry an execute ACL to depend on.
		if(wsea.getAliasType() == WSEndpointAliasType.CONSUMER)
		{
			String execAcl = wsea.getExecuteACL();
			ACLsDeployerImpl.addAclReference(componentConfig, execAcl);
		}
		
	}

	/**
	 * The runtime name combines the prefix from formAliasNamePrefixForWSEndpoint with the alias
	 * name. addWebserviceEndpointAliasReference builds names the same way, so references match
	 * these components.
	 */
	private ComponentConfig createComponentConfigForWSEndpointAlias(WSEndpoint endpoint) 
	{
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName(formAliasNamePrefixForWSEndpoint(endpoint), endpoint.getAliasName()), getAssetImplementationType());
		componentCfg.setDisplayName(formDisplayNamePrefixForWSEndpoint(endpoint));

		return componentCfg;
	}

	//Returns a name in the format WebserviceEndpointAlias.<Type>.<Transport Type>
	private static String formAliasNamePrefixForWSEndpoint(WSEndpoint endpoint)
	{

		// For a consumer alias over HTTP this yields "WebserviceEndpointAlias.Consumer.HTTP".
		String wsdType = getEndpointAliasType(endpoint);
		String transportName = getEndpointAliasTransportType(endpoint);

		return "WebserviceEndpointAlias."+wsdType+"."+transportName;
	}

	/**
	 * For example, an HTTPS provider alias named orders gives "HTTPS Endpoint Alias 'orders' for
	 * Web service Provider".
	 */
	private static String formDisplayNamePrefixForWSEndpoint(WSEndpoint endpoint)
	{
		String wsdType = getEndpointAliasType(endpoint);
		String transportName = getEndpointAliasTransportType(endpoint);

		return transportName+" Endpoint Alias '" +endpoint.getAliasName()+ "' for Web service " + wsdType;
	}


	/**
	 * Any type that is neither provider nor message addressing falls back to "Consumer".
	 */
	private static String getEndpointAliasType(WSEndpoint endpoint)
	{
		String wsdType = "Consumer";
		if(endpoint.getAliasType() == WSEndpointAliasType.PROVIDER){
			wsdType = "Provider";
		}
		else if(endpoint.getAliasType()==WSEndpointAliasType.MESSAGE_ADDRESSING){
			wsdType = "Message_Addressing";
		}

		return wsdType;
	}
	
	/**
	 * Upper-casing lets the mixed-case labels used in names map to enum constants;
	 * "Message_Addressing" becomes "MESSAGE_ADDRESSING". An unknown label makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static WSEndpointAliasType getEndpointAliasTypeFromString(String aliasType)
	{
		return WSEndpointAliasType.valueOf(aliasType.toUpperCase());
	}

	private static String getEndpointAliasTransportType(WSEndpoint endpoint)
	{
		return endpoint.getTransportInfo().getTransportType().toString();
	}

	/**
	 * Upper-cases before valueOf, so "https" and "HTTPS" both give TransportType.HTTPS; any other
	 * text throws IllegalArgumentException.
	 */
	private static TransportType getTransportTypeFromString(String transportType)
	{
		return TransportType.valueOf(transportType.toUpperCase());
	}


	@Override
	public String getAssetImplementationType() {
		return "iswebserviceendpointalias";
	}

	/**
	 * Extraction applies only when the endpoints folder under the config directory exists and
	 * lists at least one entry; a null listing counts as empty.
	 */
	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {

		if(getConfigFile(fileHandler).exists())
		{
			File[] listFiles = getConfigFile(fileHandler).listFiles();
			if(listFiles != null && listFiles.length > 0)
			{
				return true;
			}
			
		}
		return false;
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler)
	{
		return new File(fileHandler.getResources().getConfigDir(), "endpoints");
	}

	@Override
	protected String getOutputFolderName() {
		return "webserviceendpointaliases";
	}

	/**
	 * Exposes the endpoint's environment-specific values as component properties. A null value is
	 * stored as an empty string, and passwords are marked secure. buildDataForDeploy reads these
	 * properties back by name, so a name changed on one side only breaks deployment of that
	 * component.
	 */
	protected void addSubstitutableParameter(ComponentConfig componentConfig,WSEndpoint wsea, IData wseaAsIData) 
	{
		
		boolean isProvider = wsea.getAliasType() == WSEndpoint.WSEndpointAliasType.PROVIDER;

		/*
		 * Assuming that there can be only one http info, find out if there is an HTTP or HTTPS info.
		 */
		WSEndpoint.HTTPTransportInfo httpTransportInfo = wsea.getHTTPTransportInfo();
		// HTTP transport info wins when present; HTTPS info is consulted only when no HTTP info
		// exists.
		if(null == httpTransportInfo)
		    httpTransportInfo = wsea.getHTTPSTransportInfo();

		if(httpTransportInfo != null )
		{
		    // Message-addressing aliases get no host or port properties, matching
		    // buildDataForDeploy, which skips setHost and setPort for that type.
		    if( wsea.getAliasType() != WSEndpoint.WSEndpointAliasType.MESSAGE_ADDRESSING  )
		    {
				String host = httpTransportInfo.getHost();
				componentConfig.addProperty(new PropertyConfig("host", host != null ? host : "", getDisplayName("host")));
				String port = httpTransportInfo.getPort();
				componentConfig.addProperty(new PropertyConfig("port", port != null ? port : "", getDisplayName("port")));
		    }
			// User, password and auth type are added for consumer and message-addressing aliases.
			// Deploy reads them back under the same condition.
			if(!isProvider)
			{
				String user = httpTransportInfo.getUser();
				componentConfig.addProperty(new PropertyConfig("transportUser", user != null ? user : "", getDisplayName("transportUser")));
				String password = httpTransportInfo.getPassword();
				PropertyConfig passwdProp = new PropertyConfig("transportPassword", password != null ? password : "", getDisplayName("transportPassword"));
				passwdProp.setSecure(true);
				componentConfig.addProperty(passwdProp);
				String authType = httpTransportInfo.getAuthType();
				componentConfig.addProperty(new PropertyConfig("transportAuthType", authType != null ? authType : "", getDisplayName("transportAuthType")));
			}
		}

		WSEndpoint.MessageInfo messageInfo = wsea.getMessageInfo();
		if( (messageInfo != null) && !isProvider)
		{
			// Message user and password, and on HTTPS the Kerberos values, are consumer-only.
			// Message-addressing aliases still get the partner certificate properties below.
			if(wsea.getAliasType() == WSEndpointAliasType.CONSUMER)
			{
				String user = messageInfo.getUser();
				componentConfig.addProperty(new PropertyConfig("messageUser", user != null ? user : "", getDisplayName("messageUser")));
				String password = messageInfo.getPassword();
				PropertyConfig passwdProp = new PropertyConfig("messagePassword", password != null ? password : "", getDisplayName("messagePassword"));
				componentConfig.addProperty(passwdProp);
				passwdProp.setSecure(true);
				
				//In case of HTTPS the message info will contain the Kerberos settings
				if(  null != wsea.getTransportInfo() && null != wsea.getTransportInfo().getTransportType()  && 
				     wsea.getTransportInfo().getTransportType().equals(TransportInfo.TransportType.HTTPS)
						)
				{
					String jaasContext = messageInfo.getJaasContext();
					componentConfig.addProperty(new PropertyConfig("jaasContext", jaasContext != null ? jaasContext : "", getDisplayName("jaasContext")));
					
					
					String clientPrincipal = messageInfo.getClientPrincipal();
					componentConfig.addProperty(new PropertyConfig("clientPrincipal", clientPrincipal != null ? clientPrincipal : "", getDisplayName("clientPrincipal")));
	
					String clientPrincipalPwd = messageInfo.getClientPrincipalPwd();
					PropertyConfig clientPrincipalPwdProp = new PropertyConfig("clientPassword", clientPrincipalPwd != null ? clientPrincipalPwd : "", getDisplayName("clientPassword"));
					clientPrincipalPwdProp.setSecure(true);
					componentConfig.addProperty(clientPrincipalPwdProp);
					
					
					String spn = messageInfo.getServicePrincipalName();
					componentConfig.addProperty(new PropertyConfig("servicePrincipal", spn != null ? spn : "", getDisplayName("servicePrincipal")));
					
					String spnForm = messageInfo.getServicePrincipalNameForm();
					componentConfig.addProperty(new PropertyConfig("servicePrincipalForm", spnForm != null ? spnForm : "", getDisplayName("servicePrincipalForm")));
				}
			}

			// Stores the certificate file name as a property. The "true" default for
			// useSourcePartnerCertificate makes deploy write the certificate embedded at
			// extraction time to that location.
			String partnerPublicKeyFileName = messageInfo.getPartnerPublicKeyFileName();
			componentConfig.addProperty(new PropertyConfig("partnerCertificateFileName", partnerPublicKeyFileName != null ? partnerPublicKeyFileName : "", getDisplayName("partnerCertificateFileName")));
			componentConfig.addProperty(new PropertyConfig("useSourcePartnerCertificate", PropertyConfig.VALUE_TRUE, getDisplayName("useSourcePartnerCertificate")));							

			
		}

		// Message-addressing and reliable-messaging properties are added for every alias type;
		// each helper applies its own type and null checks.
		addMsgAddressingSubstitutions(componentConfig, wsea, wseaAsIData);
		
		addRMSubstitutions(componentConfig, wsea, wseaAsIData);

	}

	/**
	 * Exposes the reliable-messaging settings as string properties. prepareRMProperties reads them
	 * back under the same five names.
	 */
	private void addRMSubstitutions(ComponentConfig cConfig, WSEndpoint wsea, IData wseaAsIData)
	{
		WSEndpoint.WSEndpointAliasType wsType = wsea.getAliasType();
		WSEndpoint.TransportInfo transportInfo = wsea.getTransportInfo();

		// If the transport type is other than HTTP or HTTPS then we need not look for RM properties.
		if(	    ( WSEndpoint.WSEndpointAliasType.CONSUMER.equals(wsType) 
				|| WSEndpoint.WSEndpointAliasType.PROVIDER.equals(wsType) )
				&& (transportInfo.isTransportTypeHTTP() || transportInfo.isTransportTypeHTTPS()))
		{
			ReliableMessagingConfiguration rmConfig = wsea.getReliableMessagingConfiguration();
			if(rmConfig != null)
			{
				// Numeric and boolean settings are converted with String.valueOf; deploy copies
				// the strings back without parsing them.
				cConfig.addProperty(new PropertyConfig("enable", String.valueOf(rmConfig.isEnabled()), 
						getDisplayName("enable")));
				
				cConfig.addProperty(new PropertyConfig("retransmissionInterval", 
						String.valueOf(rmConfig.getRetransmissionInterval()), 
						getDisplayName("retransmissionInterval")));

				cConfig.addProperty(new PropertyConfig("acknowledgementInterval", 
						String.valueOf(rmConfig.getAcknowledgementInterval()), 
						getDisplayName("acknowledgementInterval")));
				
				cConfig.addProperty(new PropertyConfig("exponentialBackoff", 
						String.valueOf(rmConfig.getExponentialBackoff()), 
						getDisplayName("exponentialBackoff")));

				cConfig.addProperty(new PropertyConfig("maximumRetransmissionCount", 
						String.valueOf(rmConfig.getMaximumRetransmissionCount()), 
						getDisplayName("maximumRetransmissionCount")));						
			}
		}

	}

	/**
	 * Adds the message-addressing endpoint addresses as properties. The "to" address is included
	 * only for consumers, while from, replyTo and faultTo are added for any type that has them.
	 */
	private void addMsgAddressingSubstitutions(
			ComponentConfig componentConfig, 
			WSEndpoint wsea,
			IData wseaAsIData) 
	{
		WSEndpoint.MessageAddressingProperties msgAddrProps = wsea.getMessageAddressingProperties();
		if(null != msgAddrProps)
		{
			if( WSEndpoint.WSEndpointAliasType.CONSUMER == wsea.getAliasType()  )
			    addProperty(componentConfig, msgAddrProps.getTo(), "toMsgAddr");
		    
		    addProperty(componentConfig, msgAddrProps.getFrom(), "fromMsgAddr");
		    addProperty(componentConfig, msgAddrProps.getReplyTo(), "replyToMsgAddr");
		    addProperty(componentConfig, msgAddrProps.getFaultTo(), "faultToMsgAddr");
		    
		}
	}

	/**
	 * A null reference adds nothing, so the property is absent rather than empty, and
	 * prepareMsgAddressingProperties then leaves that address unchanged.
	 */
	private void addProperty(ComponentConfig componentConfig, EndpointReference ref, String property) 
	{
		if(ref != null)
		{
			componentConfig.addProperty(
				new PropertyConfig(property, ref.getAddress(), 
					getDisplayName(property)));
		}
		
	}

	/**
	 * Recreates each stored alias from its saved data and current property values. As in extract,
	 * one failing component is reported and counted without stopping the others.
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException 
	{
		List<ComponentConfig> components =  compositeConfig.getComponents(getAssetImplementationType());
		String folderName = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;
		
		for(ComponentConfig component : components)
		{
			try
			{
				// Loads the IData that extract wrote for this component from the output folder.
				IData data = getIDataFromComponent(component, fileHandler, folderName);
				data = buildDataForDeploy(component, data, fileHandler);
				// The final IData is handed to the server's addEndpoint service.
				createWSEndpointAliasFromComponentConfig(component, data, messages);
				successCount++;
			}
			catch(Exception ex)
			{
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}

		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}


	/**
	 * Builds a fresh IData for addEndpoint from the saved alias data, replacing saved values with
	 * the component's properties wherever substitution applies. Cursors opened on the new IData
	 * are destroyed before it is returned.
	 */
	private IData buildDataForDeploy(ComponentConfig component, IData inData, FileHandler fileHandler) throws Exception 
	{
		IData dataForDeploy = IDataFactory.create();
		IDataCursor dataForDeployCursor = dataForDeploy.getCursor();
		IDataCursor inDataCursor = inData.getCursor();

		//WS Endpoint alias related properties
		IDataUtil.put(dataForDeployCursor, "alias", IDataUtil.getString(inDataCursor, "alias"));
		// oldAlias is set to the same name as alias.
		IDataUtil.put(dataForDeployCursor, "oldAlias", IDataUtil.getString(inDataCursor, "alias"));
		IDataUtil.put(dataForDeployCursor, "description", IDataUtil.getString(inDataCursor, "description"));
		String aliasTypeStr = IDataUtil.getString(inDataCursor, "aliasType");
		IDataUtil.put(dataForDeployCursor,
				"aliasType", aliasTypeStr);
		
		// Defaults to consumer. A missing or unrecognized aliasType string, including null, since
		// equalsIgnoreCase(null) is false, is therefore treated as a consumer alias.
		WSEndpointAliasType aliasType = CONSUMER;

		if(PROVIDER.toString().equalsIgnoreCase(aliasTypeStr))
		{
			aliasType = PROVIDER;
		}
		else if(MESSAGE_ADDRESSING.toString().equalsIgnoreCase(aliasTypeStr))
		{
			aliasType = MESSAGE_ADDRESSING;
		}

		// Only consumers carry an execute ACL, mirroring the consumer-only ACL reference added in
		// addDependency.
		if(aliasType==CONSUMER)
		{
			IDataUtil.put(dataForDeployCursor,"executeACL", IDataUtil.getString(inDataCursor,"executeACL"));
		}
			

		//Get the transport info from the input data to set the substitutions.
		IData transportInfo = IDataUtil.getIData(inDataCursor, "transportInfo");
		// Stays null when there is no transport info; the HTTPS Kerberos check further down tests
		// for null.
		TransportInfo.TransportType tranType=null;
	    if(transportInfo != null)
	    {
			IDataCursor tiC = transportInfo.getCursor();
			String transportType = IDataUtil.getString(tiC, "transportType");
			tiC.destroy();
			// Upper-cased before valueOf so a lower-case transport string still matches the enum
			// constant.
			tranType = (transportType == null) ? null : TransportType.valueOf(transportType.toUpperCase());

			WSEndpoint.TransportInfo transportInfoAsObj = null;

			switch(tranType)
			{
			// HTTP deliberately falls through to the HTTPS case so both share the substitution
			// code. The null check below keeps the HTTP object built here instead of replacing it
			// with an HTTPS one.
			case HTTP : 
				transportInfoAsObj = new WSEndpoint.HTTPTransportInfo(transportInfo);
			case HTTPS :
				if(transportInfoAsObj == null)
					transportInfoAsObj = new WSEndpoint.HTTPSTransportInfo(transportInfo);

				//Set the values using substitutable data
			    if(aliasType != MESSAGE_ADDRESSING)
			    {
			    	((WSEndpoint.HTTPTransportInfo)transportInfoAsObj).setHost(component.getProperty("host").getValue());
			    	((WSEndpoint.HTTPTransportInfo)transportInfoAsObj).setPort(component.getProperty("port").getValue());
			    }
				
				// Transport credentials are applied for consumer and message-addressing aliases,
				// exactly the types for which addSubstitutableParameter created these properties.
				if(aliasType == CONSUMER || aliasType == MESSAGE_ADDRESSING)
				{
					((WSEndpoint.HTTPTransportInfo)transportInfoAsObj).setUser(component.getProperty("transportUser").getValue());
					((WSEndpoint.HTTPTransportInfo)transportInfoAsObj).setPassword(component.getProperty("transportPassword").getValue());
					((WSEndpoint.HTTPTransportInfo)transportInfoAsObj).setAuthType(component.getProperty("transportAuthType").getValue());
				}

				//Create the transport info IData
				IDataUtil.put(dataForDeployCursor,"transportInfo", 
						((WSEndpoint.HTTPTransportInfo)transportInfoAsObj).getAsData(aliasType));
				break;
			case JMS : 
				WSEndpoint.JMSEndpointInfo jmsTransportInfo = new WSEndpoint.JMSEndpointInfo(transportInfo);
				//There are no substitutions, so just update with existing info
				IDataUtil.put(dataForDeployCursor,"transportInfo", jmsTransportInfo.getAsData(aliasType));
			}
			
			// Message info is rebuilt only inside the transport-info branch, so an alias saved
			// without transport info is deployed without message info.
			IData messageInfo = IDataUtil.getIData(inDataCursor, "messageInfo");
			WSEndpoint.MessageInfo mInfo = null;
			if(messageInfo != null)
			{
				mInfo = new WSEndpoint.MessageInfo(messageInfo, aliasType);
				//Set the values using substitutions.
				if(aliasType == CONSUMER)
				{	
					// These properties exist only for consumers, which is why substitution here is
					// limited to consumer aliases.
					mInfo.setUser(component.getProperty("messageUser").getValue());
					mInfo.setPassword(component.getProperty("messagePassword").getValue());
					mInfo.setPartnerPublicKeyFileName(component.getProperty("partnerCertificateFileName").getValue());
					//Create certificate files.
					String location = component.getProperty("partnerCertificateFileName").getValue();					
					// The certificate is written only when the flag equals VALUE_TRUE and a target
					// file name is given. Setting the flag to anything else keeps whatever file
					// already exists at that location.
					if(PropertyConfig.VALUE_TRUE.equals(component.getProperty("useSourcePartnerCertificate").getValue()) && !Strings.isEmpty(location)){
						String base64Str = IDataUtil.getString(inData.getCursor(), PARTNER_CERTIFICATE_CONTENT);
						fileHandler.writeBase64ContentToBinaryFile(location, base64Str, true);
					}
					
					//In case this is HTTPS need to set the kerberos settings.
					if(null != tranType && tranType.equals(TransportInfo.TransportType.HTTPS))
					{
						// The Kerberos settings are built only for HTTPS, matching extract, which
						// creates the Kerberos properties only for HTTPS consumers.
						mInfo.setClientPrincipalPwd(component.getProperty("clientPassword").getValue());
						
						String jaasCntxt = component.getProperty("jaasContext").getValue();
						String clientPrncpl = component.getProperty("clientPrincipal").getValue();
						String clientPrncplPwd = component.getProperty("clientPassword").getValue();
						String spn = component.getProperty("servicePrincipal").getValue();
						String spnForm = component.getProperty("servicePrincipalForm").getValue();
						
						// The map's keys are the same strings as the property names read just
						// above.
						IDataMap krbMap = new IDataMap();
						krbMap.put("jaasContext", jaasCntxt);
						krbMap.put("clientPrincipal", clientPrncpl);
						krbMap.put("clientPassword", clientPrncplPwd);
						krbMap.put("servicePrincipal", spn);
						krbMap.put("servicePrincipalForm", spnForm);
						
						mInfo.setKerberosSettings(krbMap.getIData());
						

					}

				}

				//Create the message info IData
				IDataUtil.put(dataForDeployCursor,"messageInfo", mInfo.getAsData(aliasType));
			}
	    }
		
	    // These run for every alias type and after the transport and message info, adding their
	    // own entries to the same output cursor.
	    prepareMsgAddressingProperties(dataForDeployCursor, inDataCursor, component);
	    prepareRMProperties(dataForDeployCursor, inDataCursor, component);

		dataForDeployCursor.destroy();

		return dataForDeploy;
	}

	/**
	 * Overwrites entries of the saved reliable-messaging IData in place with non-blank property
	 * values, then stores it in the output. Properties that are absent or blank leave the saved
	 * value unchanged.
	 */
	private void prepareRMProperties(IDataCursor dataForDeployCursor,
			IDataCursor idc, ComponentConfig component)
	{
		IData reliableMessagingProperties = IDataUtil.getIData(idc, "reliableMessagingProperties");
		if(reliableMessagingProperties != null)
		{
			IDataCursor cursor = reliableMessagingProperties.getCursor();
			addRMProp(component, cursor, "enable");
			addRMProp(component, cursor, "retransmissionInterval");
			addRMProp(component, cursor, "acknowledgementInterval");
			addRMProp(component, cursor, "exponentialBackoff");
			addRMProp(component, cursor, "maximumRetransmissionCount");
		}
		// Stored even when no reliable-messaging data was saved, so the key is always present in
		// the output.
		IDataUtil.put(dataForDeployCursor,"reliableMessagingProperties",reliableMessagingProperties );
	}

	private void addRMProp(ComponentConfig component, IDataCursor cursor,
			String propertyName) {
		
		PropertyConfig prop = component.getProperty(propertyName);
		// A blank value keeps the saved setting; for example, an empty retransmissionInterval
		// property leaves the saved interval untouched.
		if(null != prop && ! Strings.isBlank(prop.getValue()))
		{
			IDataUtil.put(cursor,propertyName,prop.getValue());
		}
	}
	
	/**
	 * Replaces the address of each message-addressing endpoint reference with its property value.
	 * A reference without a matching non-blank property keeps its saved address.
	 */
	private void prepareMsgAddressingProperties(IDataCursor dataForDeployCursor, IDataCursor idc, ComponentConfig component) 
	{
		IData msgAddrsgProps = IDataUtil.getIData(idc, "messageAddressingProperties");
		if(null != msgAddrsgProps)
		{
			substituteEndPointAlias(component, msgAddrsgProps, "faultTo", "faultToMsgAddr");
			substituteEndPointAlias(component, msgAddrsgProps, "from", "fromMsgAddr");
			substituteEndPointAlias(component, msgAddrsgProps, "replyTo", "replyToMsgAddr");
			substituteEndPointAlias(component, msgAddrsgProps, "to", "toMsgAddr");
			
		}
		// Like the reliable-messaging data, this key is written even when the input had no
		// message-addressing properties.
		IDataUtil.put(dataForDeployCursor,
				"messageAddressingProperties",
				msgAddrsgProps );
	}

	/**
	 * Walks from the named reference to its "address" IData and sets its "value" entry. Missing
	 * levels or a blank property leave the data untouched; for example, a provider has no
	 * toMsgAddr property, so its "to" address stays as saved.
	 */
	private void substituteEndPointAlias(ComponentConfig component, IData msgAddrsgProps, String alias, String property) 
	{
		IData toAdd = IDataUtil.getIData(msgAddrsgProps.getCursor(), alias);
		if(null != toAdd)
		{
			IData address = IDataUtil.getIData(toAdd.getCursor(), "address");
			if(null != address)
			{
				PropertyConfig toAddr = component.getProperty(property);
				// The value is written through a cursor on the nested IData, so the change lands
				// inside msgAddrsgProps itself.
				if(null != toAddr && ! Strings.isBlank(toAddr.getValue()))
				{
					IDataUtil.put(address.getCursor(), "value",toAddr.getValue());
				}
			}
		}		
	}

	private void createWSEndpointAliasFromComponentConfig(ComponentConfig component, IData data, List<AcdlReportMessage> messages) throws DeployerException 
	{
		executeService("wm.server.ws", "addEndpoint", data, component, messages);
	}


	/*
	 * Static methods to facilitate adding of a webservice endpoint reference to a given component.
	 */
	public static void addWebserviceEndpointAliasReference(ComponentConfig componentConfig, String endpointAlias, 
		String transportType, WSEndpointAliasType wsType) 
	{
	    // Looks the endpoint up by alias, transport and type, and adds a "run" reference named the
	    // same way extract names that endpoint's component. Any type other than provider or
	    // consumer is looked up as message addressing.
	    if(!Strings.isEmpty(endpointAlias))
		{
			try
			{
				WSEndpoint wsEndpoint = null;
				if(  WSEndpointAliasType.PROVIDER.equals(wsType)   )		
				    wsEndpoint = WSEndpointManagerFacade.getProviderEndpoint(endpointAlias, getTransportTypeFromString(transportType));
				else if( WSEndpointAliasType.CONSUMER.equals(wsType) )
				    wsEndpoint = WSEndpointManagerFacade.getConsumerEndpoint(endpointAlias, getTransportTypeFromString(transportType));
				else
				    wsEndpoint = WSEndpointManagerFacade.getMessageAddressingEndpoint(endpointAlias, getTransportTypeFromString(transportType) );
						
				// An endpoint that is not found adds no reference.
				if(wsEndpoint != null)
				{						
					componentConfig.addReference(endpointAlias, DeployerUtils.formRuntimeComponentName(formAliasNamePrefixForWSEndpoint(wsEndpoint), 
							wsEndpoint.getAliasName()), endpointAlias, "run");
				}
			}
			catch(Exception e)
			{
				//Ignore the exception here and not add the reference. Component may have incomplete reference information.
			}
		}
		
	}

	/**
	 * Parses asset names of the form type.transport.alias and asks the endpoint manager whether
	 * that alias exists. Any parsing or lookup failure, such as fewer than two dots or an unknown
	 * type, gives false.
	 */
	@Override
	protected boolean assetExists(String assetName) {
		try 
		{
			// Only the first two tokens come from the tokenizer. The alias is cut by length
			// instead; for "Consumer.HTTP.my.alias" the offset is 8 + 4 + 2 = 14, giving
			// "my.alias".
			StringTokenizer tokenizer = new StringTokenizer(assetName, ".");
			String endpointTypeStr = tokenizer.nextToken();
			String transportTypeStr = tokenizer.nextToken();
			//Need to do it this way as the alias name might contain a dot inside it.
			String alias = assetName.substring(endpointTypeStr.length()+transportTypeStr.length()+2);
			
			if(endpointTypeStr == null || transportTypeStr == null || alias == null)
			{
				return false;
			}
			
			// Turns the labels back into enums; "Consumer" becomes CONSUMER and "HTTP" becomes
			// HTTP.
			WSEndpointAliasType endpointType = getEndpointAliasTypeFromString(endpointTypeStr);
			TransportType transportType = getTransportTypeFromString(transportTypeStr);
			return WSEndpointManagerFacade.endpointExists(alias, endpointType, transportType);
			
		} 
		catch (Exception ex) 
		{
			return false;
		}		
	}
	

	/**
	 * Parses the asset name like assetExists, deletes the matching alias, and reports a delete
	 * message or, when nothing was deleted, an "assetDoesNotExist" warning.
	 */
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException 
	{
		// Unlike assetExists, tokenizer and enum conversion errors here are not caught and
		// propagate to the caller.
		StringTokenizer tokenizer = new StringTokenizer(assetName, ".");
		String endpointTypeStr = tokenizer.nextToken();
		String transportTypeStr = tokenizer.nextToken();
		//Need to do it this way as the alias name might contain a dot inside it.
		String alias = assetName.substring(endpointTypeStr.length()+transportTypeStr.length()+2);
		
		if(endpointTypeStr == null || transportTypeStr == null || alias == null)
		{
			addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset", assetId), assetId);
		}
		else
		{
			WSEndpointAliasType endpointType = getEndpointAliasTypeFromString(endpointTypeStr);
			TransportType transportType = getTransportTypeFromString(transportTypeStr);
			try {
				// A false result means no alias was deleted, which is reported as a warning rather
				// than an error.
				if(WSEndpointManagerFacade.deleteEndpoint(alias, endpointType, transportType)){
						addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", assetId), assetId);
				}else{
					addWarningMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", assetId), assetId, getAssetImplementationType());
				}
				
			} catch (Exception e) 
			{
				// Failures from the endpoint manager are wrapped so the caller receives a
				// DeployerException.
				throw new DeployerException(e);
			}	
		}
	}
}
