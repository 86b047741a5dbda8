package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.ServiceBinding;

/**
 * Stand-in for the registry application framework's service binding bean implementation.
 */
public class ServiceBindingImpl extends RegistryObjectImpl implements ServiceBinding {
}
