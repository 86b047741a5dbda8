package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;

/**
 * Stand-in for the registry application framework's concept bean implementation.
 */
public class ConceptImpl extends RegistryObjectImpl implements Concept {
}
