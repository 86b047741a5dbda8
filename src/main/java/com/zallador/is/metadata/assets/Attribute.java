package com.zallador.is.metadata.assets;

/**
 The class represents an attribute made up from a
 triple where the attribute is represented by the
 relationship between the two of things.

 */

public class Attribute {
    /**
     * Name of the relation that links the two things.
     */
    private final String _property;

    public Attribute(String property) {
        _property = property;
    }

    public String getProperty() {
        return _property;
    }

    public String toString() {
        // Throws if the property is null.
        return getProperty().toString();
    }

}
