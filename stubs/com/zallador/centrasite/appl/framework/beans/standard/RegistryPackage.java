package com.zallador.centrasite.appl.framework.beans.standard;

/**
 * Stand-in for the registry application framework's standard bean for a registry package
 * (a registry object grouping other objects).
 */
public interface RegistryPackage extends RegistryEntry {
}
