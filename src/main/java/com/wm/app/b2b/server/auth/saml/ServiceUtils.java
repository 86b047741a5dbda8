/*
 * Deploys a security token service named DefaultSTS into the server's Axis2 configuration, built
 * from a WSDL bundled on the classpath. deployService loads the WSDL, builds the service and
 * attaches a message receiver to its RequestSecurityToken operation. It also adds a
 * token-dispatcher-configuration parameter that lists issuers, a validator, a canceler and a
 * renewer with their token types. Any failure along the way, a missing WSDL included, is logged
 * through the server and not rethrown, so init returns normally either way.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.util.ServerException;

import java.io.InputStream;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.WSDL11ToAllAxisServicesBuilder;
import org.apache.axis2.description.WSDLToAxisServiceBuilder;

/**
 * Util class for deploying SAML Token Service into Axis2.
 * 
 */
public class ServiceUtils {
	public static void init() {
		ServiceUtils su = new ServiceUtils();
		su.deployService();
	}

	private void deployService() {
		try {
			// lookup the wsdl file in class loader resources
			InputStream is = getResource();
			if (is == null) {
				// Throwing here lands in the catch below, so a missing WSDL is only logged.
				throw new ServerException("Unable to deploy the DefaultSTS service; wsdl file not found");
			}

			// create a service builder and create a service instance out of it
			WSDLToAxisServiceBuilder serviceBuilder = new WSDL11ToAllAxisServicesBuilder(is);
			AxisService service = serviceBuilder.populateService();
			// The name is set after building, so the deployed service is called DefaultSTS
			// whatever name the WSDL gives it.
			service.setName("DefaultSTS");

			// register the message receiver for in-out MEP
			AxisOperation operation = service.getOperation(new QName("RequestSecurityToken"));
			// The message receiver and the dispatcher parameter are attached to this one
			// operation, so they apply to RequestSecurityToken requests.
			operation.setMessageReceiver(new ISSTSMessageReceiver());

			// put our token dispatcher in the list of operation parameters of
			// the RST in-out operation
			operation.addParameter(getTokenDispatcherConfig());

			// deploy the service into axis
			ConfigurationContext axisConfigContext = Server.getAxisConfigContext();
			axisConfigContext.deployService(service);
		} catch (Exception ex) {
			Server.logError(ex);
		}
	}

	/**
	 * Builds an element named by name with a class attribute, plus a default attribute of true
	 * only when isDefault is set. It holds a configuration child of type parameter whose text is
	 * config, and a tokenType child only when tokenType is non-null.
	 */
	private OMElement getIssuerElement(String name, String className, String config, String tokenType,
			boolean isDefault) {

		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement issuer = factory.createOMElement(name, null);
		OMAttribute attribClass = factory.createOMAttribute("class", null, className);
		issuer.addAttribute(attribClass);
		if (isDefault) {
			OMAttribute attribDefault = factory.createOMAttribute("default", null, "true");
			issuer.addAttribute(attribDefault);
		}
		// Passing issuer as the parent attaches each child as it is created, so no separate
		// addChild call is needed.
		OMElement configuration = factory.createOMElement("configuration", null, issuer);
		OMAttribute configType = factory.createOMAttribute("type", null, "parameter");
		configuration.addAttribute(configType);
		configuration.setText(config);

		if (tokenType != null) {
			OMElement token = factory.createOMElement("tokenType", null, issuer);
			token.setText(tokenType);
		}
		return issuer;
	}

	private InputStream getResource() {
		return getClass().getClassLoader().getResourceAsStream("com/wm/app/b2b/server/auth/saml/DefaultSTS.wsdl");
	}

	private Parameter getTokenDispatcherConfig() {

		Parameter parameter = new Parameter();
		parameter.setName("token-dispatcher-configuration");
		OMFactory factory = OMAbstractFactory.getOMFactory();
		// The outer parameter element wraps the token-dispatcher-configuration element, and that
		// wrapper is what setParameterElement receives at the end.
		OMElement param = factory.createOMElement("parameter", null);
		OMElement config = factory.createOMElement("token-dispatcher-configuration", null, param);

		// Six entries are added in order: the SCT issuer marked default, the SAML 1.1 and SAML 2.0
		// issuers, a SAML 1.1 validator marked default, a canceler with no token type, and a SAML
		// 1.1 renewer marked default.
		config.addChild(getIssuerElement("issuer", "org.apache.rahas.impl.SCTIssuer", "sct-issuer-config",
				"http://schemas.xmlsoap.org/ws/2005/02/sc/sct", true));

		// Both SAML issuers share the saml-issuer-config configuration name, as do the validator,
		// the canceler and the renewer.
		config.addChild(getIssuerElement("issuer", "com.wm.app.b2b.server.auth.saml.SAML1TokenIssuer", "saml-issuer-config",
				"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1", false));

		config.addChild(getIssuerElement("issuer", "com.wm.app.b2b.server.auth.saml.SAML2TokenIssuer", "saml-issuer-config",
				"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0", false));

		config.addChild(getIssuerElement("validator", "org.apache.rahas.impl.SAMLTokenValidator",
				"saml-issuer-config", "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1", true));

		config.addChild(getIssuerElement("canceler", "org.apache.rahas.impl.TokenCancelerImpl", "saml-issuer-config",
				null, false));

		config.addChild(getIssuerElement("renewer", "org.apache.rahas.impl.SAMLTokenRenewer", "saml-issuer-config",
				"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1", true));

		parameter.setParameterElement(param);

		return parameter;
	}
}
