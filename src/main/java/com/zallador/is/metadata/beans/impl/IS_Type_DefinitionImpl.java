package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Type_Definition;

import java.util.Collection;

/**
 * This is a base class representing the IS_Type_Definition static business object
 */
public class IS_Type_DefinitionImpl extends XMLSchemaImpl implements IS_Type_Definition {
    /**
     * The field is package-private rather than private, so other classes in this package can read
     * or replace it without going through the accessors.
     */
    Collection<String> Is_element;

/**
 * Returns the property Is_element of this IS_Type_Definition.
 *
 * @return Is_element
 */
public Collection<String> getIs_element() {
    return Is_element;
}
/**
 * Sets a new value for property Is_element of this IS_Type_Definition.
 *
 * @param Is_elements
 */
public void setIs_element(Collection<String> Is_elements) {
    // Stores the caller's collection itself, not a copy, and accepts null.
    Is_element = Is_elements;
}
}
