package com.wm.app.b2b.server.monitoring;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation should be used to define method for retrieving meta model
 * attributes
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MetaModelAttributeDefinition {
	/**
	 * The id of the meta model attribute returned by the annotated method.
	 */
	String attributeID();

	/**
	 * The name of the meta model attribute returned by the annotated method.
	 */
	String attributeName();

	/**
	 * The type of the meta model attribute returned by the annotated method.
	 */
	String attributeType();

	/**
	 * The unit of the meta model attribute returned by the annotated method.
	 */
	String attributeUnit() default"";

	/**
	 * The description of the meta model attribute returned by the annotated method.
	 */
	String attributeDescription() default"";
}
