/*
 * Declares a multi-valued OriginURI property as a collection of strings, unannotated.
 */
package com.zallador.is.metadata.beans;

import java.util.Collection;

public interface HasOriginURI {

	public Collection<String> getOriginURI();

	public void setOriginURI(Collection<String> value);

}
