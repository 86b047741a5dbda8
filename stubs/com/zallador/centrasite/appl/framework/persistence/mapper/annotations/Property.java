package com.zallador.centrasite.appl.framework.persistence.mapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the registry application framework's mapping annotation that maps a bean
 * property to a standard property of the registry object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
	Class<?> targetType() default Object.class;
}
