/*
 * Turns REST parameter metadata into Swagger model objects. A parameter source type picks which
 * Swagger Parameter subclass to create, and a parameter type's type and format strings go to
 * PropertyBuilder to build a matching Property.
 */
package com.zallador.is.rest;

import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;

import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.PropertyBuilder;

public class SwaggerElementsFactory {
   
	/**
	 * 
	 * @param sourceType {@link RESTParamSourceType} 
	 * @return Returns corresponding {@link Parameter}
	 */
	public static Parameter createParameter(RESTParamSourceType sourceType) {
		Parameter param = null;
		switch (sourceType) {
		case QUERY:
			param = new QueryParameter();
			break;
		case HEADER:
			param = new HeaderParameter();
			break;
		case PATH:
			param = new PathParameter();
			break;
		case FORMDATA:
			param = new FormParameter();
			break;
		case BODY:
		// BODY and any source type not listed above both fall through to a BodyParameter, so a
		// non-null sourceType never yields null.
		default:
			param = new BodyParameter();
		    break;
		}
		return param;
	}
	
	/**
	 * 
	 * @param paramType {@link RESTParamType} basic param type
	 * @return returns {@link Property} corresponding to {@link RESTParamType}
	 */
	public static Property creatProperty (RESTParamType paramType) {
		// The enum's type and format strings choose the Property kind; the null passes no extra
		// attribute map.
		return PropertyBuilder.build(paramType.getType(), paramType.getFormat(), null);
	}
}
