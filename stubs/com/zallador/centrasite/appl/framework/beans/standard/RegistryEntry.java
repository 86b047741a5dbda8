package com.zallador.centrasite.appl.framework.beans.standard;

/**
 * Stand-in for the registry application framework's standard bean for a registry entry (a versioned registry object).
 */
public interface RegistryEntry extends RegistryObject {
}
