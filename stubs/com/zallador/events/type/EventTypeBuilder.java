package com.zallador.events.type;

import com.zallador.events.common.EventException;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the event library's EventTypeBuilder: collects an event type's name, info,
 * annotations and fields.
 */
public class EventTypeBuilder {

    private String qualifiedName;
    private EventTypeInfo info;
    private final List<Annotation> annotations = new ArrayList<Annotation>();
    private final LinkedHashMap<String, FieldDefinition> fields = new LinkedHashMap<String, FieldDefinition>();

    public EventTypeBuilder setQualifiedName(String name) {
        this.qualifiedName = name;
        return this;
    }

    public EventTypeBuilder setEventTypeInfo(EventTypeInfo info) {
        this.info = info;
        return this;
    }

    public EventTypeBuilder addAnnotation(Annotation annotation) {
        annotations.add(annotation);
        return this;
    }

    public EventTypeBuilder addFieldDefinition(FieldDefinition field) {
        fields.put(field.getName(), field);
        return this;
    }

    /** The name comes from setQualifiedName, else from the type info. */
    public EventType build() throws EventException {
        String name = qualifiedName != null ? qualifiedName : info == null ? null : info.getQualifiedName();
        if (name == null || name.length() == 0) {
            throw new EventException("An event type needs a qualified name");
        }
        return new EventType(name, info, new ArrayList<Annotation>(annotations),
                new LinkedHashMap<String, FieldDefinition>(fields));
    }
}
