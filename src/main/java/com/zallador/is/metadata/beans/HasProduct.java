/*
 * Declares the Product property, a collection of Concept values, with no classification annotation
 * here.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.Collection;

public interface HasProduct {


	public Collection<Concept> getProduct();

	public void setProduct(Collection<Concept> value);

}
