package com.wm.app.repov4;

import java.util.Enumeration;

/**
 * A directory of a repository: named entries (any value the coders can store) and named
 * subdirectories. Paths use "/" between directory names.
 */
public interface IRepoDirectory {

    public String getName();

    /** True when an entry or subdirectory has the name. */
    public boolean containsKey(String key) throws RepositoryException;

    /**
     * In RepoSession this fails when the name is empty, contains "/", or is already used by an
     * entry or a subdirectory.
     */
    public IRepoDirectory createDirectory(String name) throws RepositoryException;

    /** Creates the directories of the path that do not exist yet; returns the last one. */
    public IRepoDirectory createDirectories(String path) throws RepositoryException;

    /** The directory at the path; RepositoryNoEntryException when there is none. */
    public IRepoDirectory getDirectory(String path) throws RepositoryException;

    /** The entry; RepositoryNoEntryException when there is none. */
    public Object get(String key) throws RepositoryException;

    /** Stores the entry, replacing one of the same name. */
    public void put(String key, Object value) throws RepositoryException;

    /** Stores a new entry; fails when the name is taken. */
    public void insert(String key, Object value) throws RepositoryException;

    /** Replaces an entry, keeping the old value as an earlier version; fails when there is none. */
    public void update(String key, Object value) throws RepositoryException;

    /** Removes the entry or subdirectory with all its versions; fails when there is none. */
    public void delete(String key) throws RepositoryException;

    /** Removes the entry or subdirectory if there is one; returns the entry removed. */
    public Object remove(String key) throws RepositoryException;

    /** Drops the oldest earlier version of the entry, if it has one. */
    public void deleteOldestVersion(String key) throws RepositoryException;

    /**
     * The names of the entries only; subdirectory names are not included.
     */
    public String[] getAllEntryKeys() throws RepositoryException;

    /**
     * The entry values, in the same order as getAllEntryKeys.
     */
    public Object[] getAllEntryElements() throws RepositoryException;

    /** The names of the entries and subdirectories. */
    public Enumeration keys() throws RepositoryException;

    /** The entries (not the subdirectories). */
    public Enumeration elements() throws RepositoryException;

    /** Releases the handle; the directory itself stays. */
    public void destroy();
}
