/*
 * Marks a registry bean that exposes a HasURI string, with no slot mapping here.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

public interface ISBean extends RegistryBean {

	public String getHasURI();

	public void setHasURI(String value);
}
