package com.zallador.centrasite.appl.framework.persistence.mapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the registry application framework's mapping annotation that names the
 * registry object type a bean interface is stored as.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RegistryObject {
	String objectTypeName();
}
