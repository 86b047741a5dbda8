package com.zallador.centrasite.appl.framework.persistence.mapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the registry application framework's mapping annotation that maps a bean
 * property to a classification, given by a concept key or by a scheme and a parent concept.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Classification {
	/** What the bean property holds for the classification. */
	enum MappedTo {
		TARGET_CONCEPT, CLASSIFICATION_VALUE
	}

	String conceptKey() default "";

	String classificationScheme() default "";

	String parentConceptKey() default "";

	MappedTo mappedTo() default MappedTo.TARGET_CONCEPT;
}
