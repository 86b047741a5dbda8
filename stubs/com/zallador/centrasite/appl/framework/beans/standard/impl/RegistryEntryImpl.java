package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;

/**
 * Stand-in for the registry application framework's registry entry bean implementation.
 */
public class RegistryEntryImpl extends RegistryObjectImpl implements RegistryEntry {
}
