package com.zallador.events.type.repository;

import com.zallador.events.type.annotation.AnnotationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event library's AnnotationTypeRepository: the known annotation types
 * (EventId, EventTime, Timestamp and is.Inline).
 */
public class AnnotationTypeRepository {

    private final Map<String, AnnotationType> types = new HashMap<String, AnnotationType>();

    AnnotationTypeRepository() {
        for (String n : new String[] { "EventId", "EventTime", "Timestamp", "is.Inline" }) {
            types.put(n, new AnnotationType(n));
        }
    }

    public AnnotationType getAnnotationType(String name) throws RepositoryException {
        AnnotationType t = types.get(name);
        if (t == null) {
            throw new RepositoryException("Unknown annotation type: " + name);
        }
        return t;
    }
}
