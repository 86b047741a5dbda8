/*
 * Attribute that points at another asset by URI, with a flag saying whether the reference is a
 * containment; its string form is the referenced URI rather than the property name.
 */
package com.zallador.is.metadata.assets;

public class ReferenceAttribute extends Attribute {
    private final java.net.URI _ref;
    private final boolean _isContained;

    public ReferenceAttribute(String property,
                              java.net.URI ref,
                              boolean isContained) {
        super(property);
        _ref = ref;
        _isContained = isContained;
    }

    public java.net.URI getReferenced() {
        return _ref;
    }

    public boolean isContained()
    {
        return _isContained;
    }

    public String toString() {
        // A null referenced URI makes toString throw NullPointerException.
        return getReferenced().toString();
    }
}
