package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Values;

import java.net.InetAddress;
import java.util.Map;

/**
 * Abstract class as a base for different implementations for processing
 * listeners present under different protocols.
 */
public abstract class PortHelper {
	
	/**
	 * A reference to the component configuration.
	 */
	protected ComponentConfig componentConfig;
	
	/**
	 * A reference to the composite configuration.
	 */
	protected CompositeConfig compositeConfig;
	
	/**
	 * A reference to the data node describing the listener.
	 */
	protected Values data;
	
	/**
	 * Additional reference to the map of properties as
	 * component property value can be retrieved dynamically
	 * for extract and substitute operations.
	 */
	protected Map<String, PropertyConfig> properties;
	
	/**
	 * Constructor a new {@link PortHelper}.
	 * 
	 * @param data The data node describing the listener.
	 * @param componentConfig The reference to the component configuration.
	 */
	public PortHelper(Values data, ComponentConfig componentConfig) {
		this.data = data;
		this.componentConfig = componentConfig;
		// The property map is taken once here and again in setComponentConfig; properties added to
		// the component later are reachable through it only if getPropertiesAsMap returns a live
		// view.
		this.properties = componentConfig.getPropertiesAsMap();
	}
	
	/**
	 * Sets the data node describing the listener.
	 * 
	 * @param data The new data node describing the listener.
	 */
	public void setData(Values data) {
		this.data = data;
	}
	
	/**
	 * Gets the current reference of the data node.
	 * 
	 * @return Returns the current reference of data node.
	 */
	public Values getData() {
		return data;
	}
	
	/**
	 * Sets the component configuration.
	 * 
	 * @param componentConfig The new reference of component configuration.
	 */
	public void setComponentConfig(ComponentConfig componentConfig) {
		this.componentConfig = componentConfig;
		this.properties = componentConfig.getPropertiesAsMap();
	}
	
	/**
	 * Gets the current reference of the component configuration.
	 * 
	 * @return Returns the current reference of the component configuration.
	 */
	public ComponentConfig getComponentConfig() {
		return componentConfig;
	}
	
	/**
	 * Sets the composite configuration.
	 * 
	 * @param compositeConfig The new reference of composite configuration.
	 */
	public void setCompositeConfig(CompositeConfig compositeConfig) {
		this.compositeConfig = compositeConfig;
	}
	
	/**
	 * Gets the current reference of the composite configuration.
	 * 
	 * @return Returns the current reference of the composite configuration.
	 */
	public CompositeConfig getCompositeConfig() {
		return compositeConfig;
	}

    /**
     * A common method to add a parameter with the given value to
     * component config.
     * 
     * @param source The key name of the data parameter which points to its value.
     * @param key The key name of the component config represents the value.
     * @param defaultValue The value of property.
     */
    protected void extractParameter(String source, String key, String defaultValue) {
        // The source argument is ignored here; only key and defaultValue reach the new property,
        // and the display name is looked up under "isport" for that key.
        componentConfig.addProperty(new PropertyConfig(key,
                defaultValue, DisplayNameConstants.getDisplayName("isport", key)));   
    }   

    /**
     * A common method to add a parameter to component config. It will extract
     * parameter value from the data node.
     * 
     * @param source The key name of the data parameter which points to its value.
     * @param key The key name of the component config represents the value. 
     */
    protected void extractParameter(String source, String key) {
        // getNonEmptyString is used so a blank value in the data node is not carried into the
        // component as an empty string.
        extractParameter(source, key, data.getNonEmptyString(source));
    }

    /**
     * A common method to add a parameter to component config. It will extract
     * parameter value from the data node. This method omits the key value as
     * key value is same as that of source.
     * 
     * @param key The key name of the component config represents the value. 
     */
    protected void extractParameter(String key) {
        extractParameter(key, key);     
    }

    /**
     * Extracts port parameter from the data node.
     */
    protected void extractPortParameter() {
        extractParameter("port");
    }

    /**
     * Substitutes port parameter into the data node.
     */    
    protected void substitutePortParameter() {
        substituteParameter("port");
    }

    /**
     * Extracts package parameter from the data node.
     */
    protected void extractPackageParameter() {
        extractParameter("pkg");        
    }

    /**
     * Substitutes package parameter into the data node.
     */    
    protected void substitutePackageParameter() {
        substituteParameter("pkg");
    }
    
    /**
     * Extracts the enable parameter from the data node.
     */
    protected void extractEnableParameter() {
    	// The data node key is "enabled" but the component property is "enable";
    	// substituteEnableParameter writes back under "enable".
    	extractParameter("enabled", "enable");
    }
    
    /**
     * Substitutes the enable parameter description into the data node.
     */
    protected void substituteEnableParameter() {
    	String enable = DeployerUtils.resolveCompositeComponentProperty(
    			"enablePortsAfterDeploy", "enable", compositeConfig, componentConfig);
    	
    	// A missing, blank or "none" setting keeps the listener's current state: "true" in
    	// "enabled" gives "yes", anything else "no".
    	if ("none".equalsIgnoreCase(enable) || enable == null || enable.trim().length() <= 0) {
    		enable = Boolean.TRUE.toString().equals(data.getString("enabled")) ? "yes" : "no";
    	} else if (!Boolean.TRUE.toString().equalsIgnoreCase(enable) && !"yes".equalsIgnoreCase(enable)) {
    		enable = "no";
    	} else {
    		enable ="yes";
    	}
    	
    	data.put("enable", enable);
    }
 
    /**
     * Extract the bind address parameter into the data node.
     */
    protected void extractBindAddressParameter() {
    	extractParameter("bindAddress");
    }
    
    /**
     * Substitute the bind address parameter into the data node
     */
    protected void substituteBindAddressParameter() {
        substituteParameter("bindAddress");
    }
    
    /**
     * Extracts the ssl parameter from the data node.
     * Note: Should be used for the subclass where is parameter exits.
     */
    protected void extractSSLParameter() {
    	
    }

    /**
     * Substitutes the ssl parameter into the data node.
     * Note: Should be used for the subclass where is parameter exits.
     */
    protected void substituteSSLParameter() {	
    	
    }
    
    /**
     * Extracts the access mode, host allow and deny parameters 
     * from the data node.
     */
    protected void extractAccessModeParameter() {
    	String defaultAccessMode = data.getNonEmptyString("hostAccessMode");	
    	String accessList = "";
    	
    	// "exclude" means hosts are allowed by default, so the deny list is collected; "include"
    	// means denied by default, so the allow list is collected.
    	if (defaultAccessMode != null && "exclude".equalsIgnoreCase(defaultAccessMode)) {
    		defaultAccessMode = "deny";
    		accessList = getAllowedDeniedHosts(data, false);
    	} else if (defaultAccessMode != null && "include".equalsIgnoreCase(defaultAccessMode)) {
    		defaultAccessMode = "allow";
    		accessList = getAllowedDeniedHosts(data, true);
    	} else {
    		// Any other or missing mode falls back to "global" and the host list stays empty.
    		defaultAccessMode = "global";
    	}
    	
    	extractParameter("hostAccessMode", "hostAccessMode", defaultAccessMode);
    	// hostList is always added, even when empty, so substitution finds the property for every
    	// port.
    	extractParameter("hostList", "hostList", accessList);
    }   
    
    /**
     * Extracts common element for all port types.
     */
    protected void extractCommonParameters() {
    	extractPackageParameter();
    	extractEnableParameter();
    	extractAccessModeParameter();
    }
    
    /**
     * Substitutes common elements for all port types.
     */
    protected void substituteCommonParameters() {
    	// Access mode is extracted but not substituted back here.
    	substitutePackageParameter();
    	substituteEnableParameter();
    }

    /**
     * Extracts parameters from data node and places into component
     * configuration model.
     */
    public void extractParameters() {
       extractCommonParameters();    	
    }
    
    /**
     * A common method to substitute a parameter into data node.
     * 
     * @param key The key name of the property which has key/value
     *  pair information.
     */
    protected void substituteParameter(String key) {
    	substituteParameter(key, false);
    }
    
    /**
     * A common method to substitute a parameter into data node.
     * 
     * @param key The key name of the property from which value will
     *  be retrieved.
     * @param isEmptyAllowed Indicates whether empty value is allowed 
     *  or not. If it's <tt>true</tt>, property with empty value 
     *  can be substituted into data node, otherwise, it won't.
     */
    protected void substituteParameter(String key, boolean isEmptyAllowed) {
    	substituteParameter(key, isEmptyAllowed, false);
    }
    
    /**
     * A common method to substitute a parameter into data node.
     * 
     * @param key The key name of the property from which value will
     *  be retrieved.
     * @param isEmptyAllowed Indicates whether empty value is allowed 
     *  or not. If it's <tt>true</tt>, property with empty value 
     *  can be substituted into data node, otherwise, it won't.
     * @param convertToLowercase This flag indicates whether value will
     *  be converted into lowercase.
     */
    protected void substituteParameter(String key, boolean isEmptyAllowed,
    		boolean convertToLowercase) {
    	// A key never extracted gives a null property and a NullPointerException on the next line,
    	// so extraction must run before substitution for every key used.
    	PropertyConfig property = properties.get(key);
    	String value = property.getValue();
    	
    	// A null value is never written; a blank one only when isEmptyAllowed is true, so the data
    	// node keeps its original value otherwise.
    	if (value != null && (isEmptyAllowed || value.trim().length() > 0)) {
    		if (convertToLowercase) {
    			data.put(key, value.toLowerCase());
    		} else {
    			data.put(key, value);
    		}
    	}
    }
    
    /**
     * Substitutes parameters from component configuration into data node.
     */
    public void substituteParameters() {
    	substituteCommonParameters();
    }
    
    /**
     * Defines the reference elements that are, typically,
     * port name, protocol, package, etc.
     */
    public void addReferences() {	
    	/* Start off as empty. Subclasses may define their reference
    	 * elements. */
    }
    
    /**
     * @param data The predefined value node.
     * @param allowByDefault Indicating whether hosts are allowed
     * 	by default. If it's <tt>true</tt> then the denied
     * 	hosts are returned, otherwise, the allowed hosts.
     * @return Returns the allowed or denied hosts as a
     * 	comma separated list.
     */		
	private String getAllowedDeniedHosts(Values data, boolean allowByDefault) {
		String key = allowByDefault ? "hostDeny" : "hostAllow";
		StringBuffer buffer = new StringBuffer("");
		// With allowByDefault true the deny list is read; for example hosts {"a","b"} give "a,b"
		// and a missing array gives "".
		String[] hosts = data.getStringArray(key);

		if (hosts != null) {
			for (String string : hosts) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}
				buffer.append(string);
			}
		}

		return buffer.length() > 0 ? buffer.toString() : "";
	}

    /**
     * Generates key for the reference component of the port.
     * This method could also be used by the processor component
     * to generate the key for the subcomponent.
     * 
     * @return Returns the key of reference component attached
     *  to the port instance.
     */
    public abstract String getKey();

    /**
     * @return Returns the protocol of listener. 
     */
	protected String getProtocol() {
		return data.getNonEmptyString("protocol");
	}
	
	/**
	 * @return Returns the bind address of the protocol/port, resolved
	 *  to an IP address where possible.
	 */
	protected String getBindAddress() {
		String bindAddress = getValueFromComponentOrData("bindAddress");
		
		try {
			if (bindAddress != null && bindAddress.length() > 0) {
				// A host name is replaced by its resolved IP address; a name that cannot be
				// resolved is returned as given.
				bindAddress = InetAddress.getByName(bindAddress).getHostAddress();
			}
		} catch (Exception ex) {
			// unresolvable addresses are returned unchanged
		}
		
		return bindAddress;
	}
	
	/**
	 * @return Returns the port number of the protocol/port.
	 */
	protected int getPort() {
		String port = getValueFromComponentOrData("port");		
		// Throws NumberFormatException when the port is null or not numeric, including when the
		// component has no "port" property.
		return Integer.parseInt(port);
	}
	
	/**
	 * Gets value from a property stored into the parent
	 * component. If the property value is empty, the value
	 * from the data node will be used instead. Returns
	 * <tt>null</tt> if the component has no such property.
	 * 
	 * @param name The key name of the property from which value
	 *  needed be extracted.
	 * @return Returns the value from different sources.
	 */
	protected String getValueFromComponentOrData(String name) {
		String value = null;
		PropertyConfig prop = componentConfig.getProperty(name);
		
		// Without the property the data node is not consulted at all and null is returned.
		if (prop != null) {
			value =  prop.getValue();
			if (value == null || value.trim().length() == 0) {
				value = data.getNonEmptyString(name);
			}
		}
		
		return value;
	}
}
