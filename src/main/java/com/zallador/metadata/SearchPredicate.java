/*
 * Holds one search condition (property, operator, value and bean class) that Registry turns into a
 * framework predicate; the constructor checks the operator and value go together.
 */
package com.zallador.metadata;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * Criteria for use in Registry Bean searches.  
 * An array of SearchPredicates is passed to {@link Registry#search(SearchPredicate[])}
 *
 */
public class SearchPredicate {

	private String property;
	private PredicateOperator op;
	private Object value;
	private Class<? extends RegistryBean> clss;

	public SearchPredicate(String property, PredicateOperator operator, Object value, Class<? extends RegistryBean> clss) {
		// LIKE is checked here because Registry casts its value to String; a null value also
		// fails, since null is not an instance of String.
		if (operator == PredicateOperator.LIKE && !(value instanceof String)) {
			throw new IllegalArgumentException("LIKE operator requires String value");
		}
		this.property = property;
		this.op = operator;
		this.value = value;
		this.clss = clss;
	}
	protected String getProperty() {
		return property;
	}
	protected PredicateOperator getOperator() {
		return op;
	}
	protected Object getValue() {
		return value;
	}
	protected Class<? extends RegistryBean> getBeanClass() {
		return clss;
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Gives, for example, "name LIKE foo%", using the operator's own toString.
		StringBuffer sb = new StringBuffer();
		sb.append(property)
		  .append(" ").append(op)
		  .append(" ").append(value);
		return sb.toString();
	}
}
