package com.zallador.centrasite.appl.framework.beans.standard;

/**
 * Stand-in for the registry application framework's standard bean for a concept of a taxonomy.
 */
public interface Concept extends RegistryObject {
}
