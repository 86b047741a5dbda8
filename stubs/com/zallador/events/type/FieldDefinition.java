package com.zallador.events.type;

import com.zallador.events.type.annotation.Annotation;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the event library's FieldDefinition: a named, typed field of an event type, with
 * its annotations.
 */
public class FieldDefinition {

    private final String name;
    private final TypeDescriptor type;
    private final List<Annotation> annotations;

    FieldDefinition(String name, TypeDescriptor type, List<Annotation> annotations) {
        this.name = name;
        this.type = type;
        this.annotations = Collections.unmodifiableList(annotations);
    }

    public String getName() {
        return name;
    }

    public TypeDescriptor getType() {
        return type;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    String signature() {
        return name + ":" + type.signature() + annotations;
    }
}
