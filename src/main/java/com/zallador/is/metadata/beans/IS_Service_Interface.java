/*
 * Types an IS service interface as a Service record with the modifiable flag and the ISNSBean,
 * NSName and OriginURI accessors, and adds binding information. Binding data appears in two forms:
 * a multi-valued BindingInfo string slot, and the BindingInfo holder class that the add, reset and
 * get methods exchange for a given service interface.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassifiedInstance;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.IS_Service_InterfaceImpl;

import java.util.Collection;

@RegistryObject(objectTypeName = "Service")
@Bean(implementation = IS_Service_InterfaceImpl.class)
@ClassifiedInstance(conceptKey = "uddi:397a5577-022c-11e0-9cbe-a617bc7d61bc", beanType = IS_Service_Interface.class)

public interface IS_Service_Interface extends Service, IsModifiable, ISNSBean, HasNSName, HasOriginURI {

	/**
	 * Each of the three binding methods takes the target service interface as an explicit
	 * argument. Add and get declare throws Exception, while reset declares no checked exception.
	 */
	public void addBindingInfoProperties(IS_Service_Interface serviceInterface, BindingInfo bindingInfo) throws Exception;
	public void resetBindingInfoProperties(IS_Service_Interface serviceInterface);
	public Collection<BindingInfo> getBindingInfoProperties(IS_Service_Interface serviceInterface) throws Exception;

	/**
	 * Mutable holder for one binding's connector, operation, binding and port type names; every
	 * field starts null and no setter checks its argument.
	 */
	public static class BindingInfo {

		private String connectorName = null;
		private String operationName = null;
		private String bindingName;
		private String portTypeName;

		public String getConnectorName() {
			return connectorName;
		}
		public void setConnectorName(String connectorName) {
			this.connectorName = connectorName;
		}
		public String getOperationName() {
			return operationName;
		}
		public void setOperationName(String operationName) {
			this.operationName = operationName;
		}
		public String getBindingName() {
			return bindingName;
		}
		public void setBindingName(String bindingName) {
			this.bindingName = bindingName;
		}
		public String getPortTypeName() {
			return portTypeName;
		}
		public void setPortTypeName(String portTypeName) {
			this.portTypeName = portTypeName;
		}

	}

	/**
	 * Because targetType is String, each element of this collection is a plain string, not a
	 * BindingInfo object.
	 */
	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}BindingInfo", targetType=String.class)
	public Collection<String> getBindingInfo();

	public void setBindingInfo(Collection<String> bindingInfo);
}
