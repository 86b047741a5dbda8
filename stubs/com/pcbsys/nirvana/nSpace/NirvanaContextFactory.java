package com.pcbsys.nirvana.nSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the messaging client library's JNDI context factory: one flat naming context per
 * realm address (the provider URL), kept in memory for the life of the JVM, holding the
 * connection factories and destinations bound to it (see ConnectionFactoryImpl, QueueImpl and
 * TopicImpl of com.pcbsys.nirvana.nJMS). Sub-contexts and links are not supported.
 */
public class NirvanaContextFactory implements InitialContextFactory {

    private static final Map<String, Map<String, Object>> REALMS = new ConcurrentHashMap<String, Map<String, Object>>();

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
        if (url == null || url.toString().length() == 0) {
            throw new ConfigurationException("No " + Context.PROVIDER_URL + " given");
        }
        return new RealmContext(environment, REALMS.computeIfAbsent(url.toString(), u -> new ConcurrentHashMap<String, Object>()));
    }

    static final class RealmContext implements Context {

        private final Hashtable<Object, Object> env;
        private final Map<String, Object> bindings;

        RealmContext(Hashtable<?, ?> environment, Map<String, Object> bindings) {
            this.env = new Hashtable<Object, Object>(environment);
            this.bindings = bindings;
        }

        public Object lookup(String name) throws NamingException {
            if (name.length() == 0) {
                return new RealmContext(env, bindings);
            }
            Object o = bindings.get(name);
            if (o == null) {
                throw new NameNotFoundException(name + " is not bound");
            }
            return o;
        }

        public void bind(String name, Object obj) throws NamingException {
            // ConcurrentHashMap refuses null, so binding or rebinding a null object throws
            // NullPointerException here, while a JNDI context allows null to be bound.
            if (bindings.putIfAbsent(name, obj) != null) {
                throw new NameAlreadyBoundException(name + " is already bound");
            }
        }

        public void rebind(String name, Object obj) {
            bindings.put(name, obj);
        }

        public void unbind(String name) {
            bindings.remove(name);
        }

        public void rename(String oldName, String newName) throws NamingException {
            bind(newName, lookup(oldName));
            unbind(oldName);
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            // The name is ignored here and in listBindings: every name lists all bindings of the
            // realm, where a JNDI context throws for a name that is not bound or not a context.
            List<NameClassPair> l = new ArrayList<NameClassPair>();
            for (Map.Entry<String, Object> e : bindings.entrySet()) {
                l.add(new NameClassPair(e.getKey(), e.getValue().getClass().getName()));
            }
            return new Listing<NameClassPair>(l);
        }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
            List<Binding> l = new ArrayList<Binding>();
            for (Map.Entry<String, Object> e : bindings.entrySet()) {
                l.add(new Binding(e.getKey(), e.getValue()));
            }
            return new Listing<Binding>(l);
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(name.toString(), obj);
        }

        public void rebind(Name name, Object obj) {
            rebind(name.toString(), obj);
        }

        public void unbind(Name name) {
            unbind(name.toString());
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            rename(oldName.toString(), newName.toString());
        }

        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            return list(name.toString());
        }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
            return listBindings(name.toString());
        }

        public void destroySubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException("No sub-contexts");
        }

        public void destroySubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException("No sub-contexts");
        }

        public Context createSubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException("No sub-contexts");
        }

        public Context createSubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException("No sub-contexts");
        }

        public Object lookupLink(Name name) throws NamingException {
            return lookup(name);
        }

        public Object lookupLink(String name) throws NamingException {
            return lookup(name);
        }

        public NameParser getNameParser(Name name) {
            return CompositeName::new;
        }

        public NameParser getNameParser(String name) {
            return CompositeName::new;
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            return ((Name) prefix.clone()).addAll(name);
        }

        public String composeName(String name, String prefix) {
            return prefix.length() == 0 ? name : prefix + "/" + name;
        }

        public Object addToEnvironment(String propName, Object propVal) {
            return env.put(propName, propVal);
        }

        public Object removeFromEnvironment(String propName) {
            return env.remove(propName);
        }

        public Hashtable<?, ?> getEnvironment() {
            return new Hashtable<Object, Object>(env);
        }

        public void close() {
        }

        public String getNameInNamespace() {
            return "";
        }
    }

    private static final class Listing<T> implements NamingEnumeration<T> {

        private final java.util.Iterator<T> it;

        Listing(List<T> items) {
            it = Collections.unmodifiableList(items).iterator();
        }

        public T next() {
            return it.next();
        }

        public boolean hasMore() {
            return it.hasNext();
        }

        public boolean hasMoreElements() {
            return it.hasNext();
        }

        public T nextElement() {
            return it.next();
        }

        public void close() {
        }
    }
}
