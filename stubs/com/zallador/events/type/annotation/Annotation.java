package com.zallador.events.type.annotation;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the event library's Annotation: an annotation type name with values, such as
 * EventId with path "/_guid".
 */
public class Annotation {

    private final String typeName;
    private final Map<String, Object> values;

    Annotation(String typeName, Map<String, Object> values) {
        this.typeName = typeName;
        this.values = Collections.unmodifiableMap(new TreeMap<String, Object>(values));
    }

    public String getTypeName() {
        return typeName;
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return "@" + typeName + values;
    }
}
