package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.Organization;

/**
 * Stand-in for the registry application framework's organization bean implementation.
 */
public class OrganizationImpl extends RegistryObjectImpl implements Organization {
}
