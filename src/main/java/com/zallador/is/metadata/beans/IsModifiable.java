/*
 * Declares a Modifiable flag as a Boolean, so null is possible besides true and false.
 */
package com.zallador.is.metadata.beans;

public interface IsModifiable {

	public Boolean getModifiable();
	
	public void setModifiable(Boolean value);
	
}
