/*
 * Groups three single-valued RegistryBean links (in-out, input and output), each with a getter and
 * setter; Operation declares matching annotated getters.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

public interface HasInputOutput {


	public RegistryBean getHasInOut();

	public void setHasInOut(RegistryBean value);

	public RegistryBean getHasInput();

	public void setHasInput(RegistryBean value);

	public RegistryBean getHasOutput();

	public void setHasOutput(RegistryBean value);

}
