/*
 * Handles an email listener port's settings on top of PortHelper, working on the shared data and
 * componentConfig fields. addReferences records design references to the global and default
 * services and a user reference to the run user. extractParameters copies host, port, user, a
 * password and the run user into the component config, and substituteParameters writes the target
 * values back into the port data. getKey builds the listener key from type, user, host, port and
 * TLS mode.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.UsersDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.net.email.EMailTLSType;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;

public class EmailPortHelper extends PortHelper{

	public EmailPortHelper(Values data, ComponentConfig componentConfig) {
		super(data, componentConfig);
	}
	/**
	 * @see com.wm.app.b2b.server.deployer.processors.helpers.PortHelper#addReferences()
	 */
	@Override
	public void addReferences() {
		String globalService = data.getNonEmptyString("gservice");
		// Each service is recorded as a "design" reference under the component name formed from
		// the service name.
		if(globalService != null && globalService.length()>0) {
			componentConfig.addReference(globalService,
                    DeployerUtils.formComponentName(globalService), globalService,
                    "design");
		}
		
		String defaultService = data.getNonEmptyString("dservice");
		if(defaultService != null && defaultService.length()>0) {
			componentConfig.addReference(defaultService,
                    DeployerUtils.formComponentName(defaultService), defaultService,
                    "design");
		}
		
		String user = data.getNonEmptyString("runuser");
        if (user != null) {
            UsersDeployerImpl.addUserReference(componentConfig,user);
        }
		
	}
	

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.helpers.PortHelper#extractParameters()
	 */
	@Override
	public void extractParameters() {
		super.extractParameters();
		extractParameter("host");
		extractParameter("server_port");
		extractParameter("user");
        String  password           = null;    
            try
            {
                // The password is looked up through a handle derived from the port's "key" value.
                // If the lookup throws, the trace is printed, the password stays null and the
                // property is still added.
                password=DeployerUtils.retrievePasswordFromHandle
                    ( ListenerManager.keyToHandle( data.getNonEmptyString( "key" ) ) );
            }
            catch ( PasswordManagerException ex )
            {
                ex.printStackTrace();
            }
            PropertyConfig passwordProp = new PropertyConfig( "password",
                                                              password,
                                                              DisplayNameConstants.getDisplayName("isport", "password"));
        passwordProp.setSecure(true);
        componentConfig.addProperty(passwordProp);
        extractParameter("runuser");
		
	}
	/**
	 * @see com.wm.app.b2b.server.deployer.processors.helpers.PortHelper#substituteParameters()
	 */
	@Override
	public void substituteParameters() {
		super.substituteParameters();
		substituteParameter("host");
		substituteParameter("server_port", true);
		substituteParameter("user", true);
		String password =null;
		PropertyConfig prop = properties.get("password");
		password = prop.getValue();
		// Only a non-blank target password is pushed; a blank or null value leaves passwordChanged
		// unset and the port's data without a new password.
		if(password != null && password.trim().length() > 0)
		{
			data.put("passwordChanged", Boolean.TRUE.toString());
			data.put("password", password);
		}
		substituteParameter("runuser");
	}
	/**
	 * @see com.wm.app.b2b.server.deployer.processors.helpers.PortHelper#getKey()
	 */
	@Override
	public String getKey() {
		// Stays -1 when the port is missing, blank or not numeric: "25" gives 25 and "abc" gives
		// -1.
		int serverPort = -1;
        try {
        	String value = getValueFromComponentOrData("server_port");
            if (value != null && value.trim().length() > 0) {
                serverPort = Integer.parseInt(value);
            }

        } catch (NumberFormatException ex) {
            // ignore, just use -1
        }
        String tlsSettings = data.getNonEmptyString("tlsSettings");
        EMailTLSType tlsSettingsType = null;
        // Matches case-insensitively, so "explicit" selects Explicit; any other value, including
        // null, selects None.
        if(EMailTLSType.Explicit.toString().equalsIgnoreCase(tlsSettings))
        	tlsSettingsType = EMailTLSType.Explicit;
        else if(EMailTLSType.Implicit.toString().equalsIgnoreCase(tlsSettings))
        	tlsSettingsType = EMailTLSType.Implicit;
        else tlsSettingsType=EMailTLSType.None;
		return ListenerKeyGenerator.getEmailPortKey(data.getNonEmptyString("type"), getValueFromComponentOrData("user"), getValueFromComponentOrData("host"), serverPort, tlsSettingsType);
	}
}
