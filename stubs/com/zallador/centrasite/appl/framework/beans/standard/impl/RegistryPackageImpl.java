package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.RegistryPackage;

/**
 * Stand-in for the registry application framework's registry package bean implementation.
 */
public class RegistryPackageImpl extends RegistryEntryImpl implements RegistryPackage {
}
