package com.zallador.centrasite.appl.framework.beans.standard;

/**
 * Stand-in for the registry application framework's standard bean for a external link (a file or URL attached to an object).
 */
public interface ExternalLink extends RegistryObject {
}
