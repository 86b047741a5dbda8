package com.zallador.centrasite.appl.framework.persistence.mapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the registry application framework's mapping annotation that marks a bean
 * type as the registry objects classified with the given concept.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassifiedInstance {
	String conceptKey();

	Class<?> beanType();
}
