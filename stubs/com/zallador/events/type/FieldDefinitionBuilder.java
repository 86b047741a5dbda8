package com.zallador.events.type;

import com.zallador.events.type.annotation.Annotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the event library's FieldDefinitionBuilder: a reusable builder of field
 * definitions; reset clears it for the next field.
 */
public class FieldDefinitionBuilder {

    private String name;
    private TypeDescriptor type;
    private List<Annotation> annotations = new ArrayList<Annotation>();

    public FieldDefinitionBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public FieldDefinitionBuilder setType(TypeDescriptor type) {
        this.type = type;
        return this;
    }

    public FieldDefinitionBuilder addAnnotation(Annotation annotation) {
        annotations.add(annotation);
        return this;
    }

    public FieldDefinition build() {
        if (name == null || name.length() == 0 || type == null) {
            throw new IllegalStateException("A field needs a name and a type");
        }
        return new FieldDefinition(name, type, new ArrayList<Annotation>(annotations));
    }

    public FieldDefinitionBuilder reset() {
        name = null;
        type = null;
        annotations = new ArrayList<Annotation>();
        return this;
    }
}
