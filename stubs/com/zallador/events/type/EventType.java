package com.zallador.events.type;

import com.zallador.events.EventBuilder;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the event library's EventType: a qualified name, its type info, annotations and
 * ordered fields. The variant key is a digest of the structure, so two types of the same shape
 * have the same key.
 */
public class EventType {

    private final String qualifiedName;
    private final EventTypeInfo info;
    private final List<Annotation> annotations;
    private final LinkedHashMap<String, FieldDefinition> fields;
    private final String variantKey;

    EventType(String qualifiedName, EventTypeInfo info, List<Annotation> annotations,
              LinkedHashMap<String, FieldDefinition> fields) {
        this.qualifiedName = qualifiedName;
        this.info = info;
        this.annotations = Collections.unmodifiableList(annotations);
        this.fields = fields;
        StringBuilder sig = new StringBuilder(qualifiedName).append(annotations);
        for (FieldDefinition f : fields.values()) {
            sig.append(';').append(f.signature());
        }
        this.variantKey = digest(sig.toString());
    }

    private static String digest(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                hex.append(String.format("%02x", d[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getFullyQualifiedName() {
        return qualifiedName;
    }

    public EventTypeInfo getEventTypeInfo() {
        return info;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public String getVariantKey() {
        return variantKey;
    }

    /** The field of that name, or null. */
    public FieldDefinition getField(String name) {
        return fields.get(name);
    }

    public Map<String, FieldDefinition> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    /** The value of the named annotation's "path" value, or null. */
    public String getAnnotationPath(String annotationType) {
        for (Annotation a : annotations) {
            if (a.getTypeName().equals(annotationType)) {
                Object p = a.getValue("path");
                return p == null ? null : p.toString();
            }
        }
        return null;
    }

    public EventBuilder createEventBuilder() {
        return new EventBuilder(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventType && ((EventType) o).variantKey.equals(variantKey);
    }

    @Override
    public int hashCode() {
        return variantKey.hashCode();
    }

    /** Whether a value fits the field's type; used by EventBuilder. */
    public static boolean fits(FieldDefinition field, Object value) {
        return value == null || field.getType().accepts(value);
    }
}
