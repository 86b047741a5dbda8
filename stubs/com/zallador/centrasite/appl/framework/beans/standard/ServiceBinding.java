package com.zallador.centrasite.appl.framework.beans.standard;

/**
 * Stand-in for the registry application framework's standard bean for a service binding (an access point of a service).
 */
public interface ServiceBinding extends RegistryObject {
}
