package com.zallador.events.type;

import com.zallador.events.type.info.EventTypeInfoBuilder;

/**
 * Stand-in for the event library's TypeFactory service: hands out the type builders.
 */
public class TypeFactory {

    public EventTypeBuilder getEventTypeBuilder() {
        return new EventTypeBuilder();
    }

    public FieldDefinitionBuilder getFieldDefinitionBuilder() {
        return new FieldDefinitionBuilder();
    }

    public TypeDescriptorFactory getTypeDescriptorFactory() {
        return new TypeDescriptorFactory();
    }

    public EventTypeInfoBuilder getEventTypeInfoBuilder() {
        return new EventTypeInfoBuilder();
    }
}
