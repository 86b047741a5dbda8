/*
 * Declares a Digest string property with getter and setter, unannotated.
 */
package com.zallador.is.metadata.beans;

public interface HasDigest {

	public String getDigest();

	public void setDigest(String value);

}
