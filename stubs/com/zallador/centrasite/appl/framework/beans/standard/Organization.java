package com.zallador.centrasite.appl.framework.beans.standard;

/**
 * Stand-in for the registry application framework's standard bean for a organization.
 */
public interface Organization extends RegistryObject {
}
