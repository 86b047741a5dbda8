package com.zallador.centrasite.appl.framework.persistence.mapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the registry application framework's mapping annotation that maps a bean
 * property to a registry slot of the given name and value type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Slot {
	String name();

	/** The type of the slot values. */
	Class<?> targetType() default String.class;
}
