/*
 * Declares a single-valued Reusable_State Concept property with no mapping annotation here.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;

public interface HasReusableState {


	public Concept getReusable_State();

	public void setReusable_State(Concept value);

}
