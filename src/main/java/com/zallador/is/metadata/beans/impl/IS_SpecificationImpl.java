package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Specification;

/**
 * This is a base class representing the IS_Specification static business object
 */
public class IS_SpecificationImpl extends XMLSchemaImpl implements IS_Specification {

}
