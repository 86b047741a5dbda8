package com.zallador.events.type;

import java.lang.reflect.Array;

/**
 * Stand-in for the event library's ArrayDescriptor: an array field of the given number of
 * dimensions over an element type.
 */
public class ArrayDescriptor extends TypeDescriptor {

    private final TypeDescriptor elementType;
    private final int dimensions;

    ArrayDescriptor(TypeDescriptor elementType, int dimensions) {
        super(Kind.ARRAY);
        this.elementType = elementType;
        this.dimensions = dimensions;
    }

    public TypeDescriptor getElementType() {
        return elementType;
    }

    public int getDimensions() {
        return dimensions;
    }

    @Override
    String signature() {
        return elementType.signature() + "[" + dimensions + "]";
    }

    @Override
    boolean accepts(Object value) {
        return accepts(value, dimensions);
    }

    private boolean accepts(Object value, int dims) {
        if (value == null) {
            return true;
        }
        if (dims == 0) {
            return elementType.accepts(value);
        }
        if (!value.getClass().isArray()) {
            return false;
        }
        for (int i = 0; i < Array.getLength(value); i++) {
            if (!accepts(Array.get(value, i), dims - 1)) {
                return false;
            }
        }
        return true;
    }
}
