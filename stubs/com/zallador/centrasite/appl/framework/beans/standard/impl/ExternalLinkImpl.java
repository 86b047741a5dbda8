package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;

/**
 * Stand-in for the registry application framework's external link bean implementation.
 */
public class ExternalLinkImpl extends RegistryObjectImpl implements ExternalLink {
}
