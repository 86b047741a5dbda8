package com.zallador.events.type.annotation;

/**
 * Stand-in for the event library's AnnotationType: a named kind of annotation, such as EventId,
 * EventTime, Timestamp or is.Inline.
 */
public class AnnotationType {

    private final String name;

    public AnnotationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public AnnotationBuilder createAnnotationBuilder() {
        return new AnnotationBuilder(this);
    }
}
