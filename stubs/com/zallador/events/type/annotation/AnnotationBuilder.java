package com.zallador.events.type.annotation;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event library's AnnotationBuilder: collects the values of one annotation.
 */
public class AnnotationBuilder {

    private final AnnotationType type;
    private final Map<String, Object> values = new HashMap<String, Object>();

    AnnotationBuilder(AnnotationType type) {
        this.type = type;
    }

    public AnnotationBuilder setValue(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Annotation build() {
        return new Annotation(type.getName(), values);
    }
}
