/*
 * Declares Deploy On accessors, a collection of registry beans, with no mapping annotations.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.util.Collection;

public interface HasDeployOn {

	public Collection<RegistryBean> getDeploy_On();

	public void setDeploy_On(Collection<RegistryBean> value);

}
