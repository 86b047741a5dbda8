package com.zallador.events.type.repository;

/**
 * Stand-in for the event library's Repositories service: gives the type and annotation type
 * repositories, one of each per Repositories.
 */
public class Repositories {

    private final TypeRepository typeRepository = new TypeRepository();
    private final AnnotationTypeRepository annotationTypeRepository = new AnnotationTypeRepository();

    public TypeRepository getTypeRepository() throws RepositoryException {
        return typeRepository;
    }

    public AnnotationTypeRepository getAnnotationTypeRepository() throws RepositoryException {
        return annotationTypeRepository;
    }
}
