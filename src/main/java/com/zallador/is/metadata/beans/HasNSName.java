/*
 * Declares an unannotated NSName string property; extending types such as ISRoutingRule annotate
 * it.
 */
package com.zallador.is.metadata.beans;

public interface HasNSName {

	public String getNSName();

	public void setNSName(String value);

}
