/*
 * Serves an in-memory naming tree: getInitialContext ignores its environment and always returns
 * one static root MockContext, so every caller in the JVM reads and changes the same bindings.
 * Each MockContext holds a synchronized, insertion-ordered map of its direct children. The string
 * operations find their target by walking the path through nested MockContexts with resolve. The
 * Name overloads turn the name into a string and delegate. Listing copies a context's map under
 * its lock into a ListEnumeration, so binds made after listing starts do not show up in it.
 */
package com.belvenix.naming;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * An in-memory JNDI provider for devenv and for containers without one. Every initial context it
 * makes shares one tree for the life of the JVM. Names are paths separated by "/".
 */
public class MockInitialContextFactory implements InitialContextFactory {

    /**
     * The single shared tree. Its empty path makes composeName return a bare name for top-level
     * subcontexts, so their path is "jdbc" and not "/jdbc".
     */
    private static final MockContext root = new MockContext("");

    /**
     * The environment is not read, so any provider URL or timeout the caller passes has no effect.
     */
    public Context getInitialContext(Hashtable environment) throws NamingException {
        return root;
    }

    static class MockContext implements Context {

        private final String path;
        /**
         * Keys are single path parts; values are user objects or nested MockContexts.
         * LinkedHashMap makes listing follow bind order. The synchronized wrapper guards single
         * calls only, so ListEnumeration locks the map explicitly to copy it.
         */
        private final Map bindings = Collections.synchronizedMap(new LinkedHashMap());

        MockContext(String path) {
            this.path = path;
        }

        /** Splits name into the context that holds its last part and that part. */
        private Object[] resolve(String name) throws NamingException {
            // Example: "jdbc/main" splits into ["jdbc","main"], walks into the "jdbc" context and
            // returns {that context, "main"}. Empty parts from a leading or doubled slash are
            // skipped, so "/jdbc//main" resolves the same way. The name "" splits to [""] and
            // returns {this, ""}.
            String[] parts = name.split("/");
            MockContext ctx = this;
            int last = parts.length - 1;
            for (int i = 0; i < last; i++) {
                if (parts[i].length() == 0) continue;
                Object o = ctx.bindings.get(parts[i]);
                // Intermediate contexts are never created here, so binding "a/b" needs "a" to
                // exist first, for example through createSubcontext.
                if (o == null) throw new NameNotFoundException(parts[i] + " in " + name);
                if (!(o instanceof MockContext)) throw new NotContextException(parts[i] + " in " + name);
                ctx = (MockContext) o;
            }
            return new Object[] {ctx, parts[last]};
        }

        public Object lookup(String name) throws NamingException {
            Object[] r = resolve(name);
            MockContext ctx = (MockContext) r[0];
            // An empty last part names the context itself, which is how list("") lists this
            // context.
            if ("".equals(r[1])) return ctx;
            Object o = ctx.bindings.get(r[1]);
            if (o == null) throw new NameNotFoundException(name);
            return o;
        }

        public void bind(String name, Object obj) throws NamingException {
            Object[] r = resolve(name);
            MockContext ctx = (MockContext) r[0];
            // bind refuses a part that is already present; rebind overwrites it instead.
            if (ctx.bindings.containsKey(r[1])) throw new NameAlreadyBoundException(name);
            ctx.bindings.put(r[1], obj);
        }

        /**
         * Replaces any existing entry, including a subcontext together with everything under it.
         */
        public void rebind(String name, Object obj) throws NamingException {
            Object[] r = resolve(name);
            ((MockContext) r[0]).bindings.put(r[1], obj);
        }

        /**
         * Removing an absent name does nothing. Removing a subcontext drops its whole subtree, and
         * that is all destroySubcontext does.
         */
        public void unbind(String name) throws NamingException {
            Object[] r = resolve(name);
            ((MockContext) r[0]).bindings.remove(r[1]);
        }

        /**
         * The new name is bound first, so an occupied new name throws NameAlreadyBoundException
         * before the old binding is touched. A missing old name throws from lookup with nothing
         * changed.
         */
        public void rename(String oldName, String newName) throws NamingException {
            bind(newName, lookup(oldName));
            unbind(oldName);
        }

        public NamingEnumeration list(String name) throws NamingException {
            // The flag picks NameClassPair entries here and Binding entries in listBindings.
            return new ListEnumeration(lookupContext(name), false);
        }

        public NamingEnumeration listBindings(String name) throws NamingException {
            return new ListEnumeration(lookupContext(name), true);
        }

        /**
         * lookup("") yields this context itself; a name bound to anything other than a MockContext
         * throws NotContextException.
         */
        private MockContext lookupContext(String name) throws NamingException {
            Object o = lookup(name);
            if (!(o instanceof MockContext)) throw new NotContextException(name);
            return (MockContext) o;
        }

        public void destroySubcontext(String name) throws NamingException {
            unbind(name);
        }

        /**
         * Example: on the root, createSubcontext("jdbc") gets path "jdbc"; then
         * createSubcontext("jdbc/pool") resolves to that context and gets "jdbc/pool". Going
         * through bind makes an existing name fail with NameAlreadyBoundException.
         */
        public Context createSubcontext(String name) throws NamingException {
            Object[] r = resolve(name);
            MockContext parent = (MockContext) r[0];
            MockContext ctx = new MockContext(composeName((String) r[1], parent.path));
            parent.bind((String) r[1], ctx);
            return ctx;
        }

        /**
         * Links are not modelled, so this is a plain lookup.
         */
        public Object lookupLink(String name) throws NamingException {
            return lookup(name);
        }

        public NameParser getNameParser(String name) throws NamingException {
            // CompositeName also separates parts with "/", which matches how resolve splits names.
            return new NameParser() {
                public Name parse(String name) throws NamingException {
                    return new CompositeName(name);
                }
            };
        }

        public String composeName(String name, String prefix) throws NamingException {
            if (prefix == null || prefix.length() == 0) return name;
            return prefix + "/" + name;
        }

        public String getNameInNamespace() throws NamingException {
            return path;
        }

        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            throw new OperationNotSupportedException("addToEnvironment");
        }

        public Object removeFromEnvironment(String propName) throws NamingException {
            throw new OperationNotSupportedException("removeFromEnvironment");
        }

        /**
         * A fresh empty table on each call, since getInitialContext keeps no environment.
         */
        public Hashtable getEnvironment() throws NamingException {
            return new Hashtable();
        }

        /**
         * Nothing is held per caller, and closing must leave the shared root usable for every
         * other caller.
         */
        public void close() throws NamingException {
        }

        /**
         * The Name overloads rely on toString; for a CompositeName this gives the slash-joined
         * form that resolve expects.
         */
        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(name.toString(), obj);
        }

        public void rebind(Name name, Object obj) throws NamingException {
            rebind(name.toString(), obj);
        }

        public void unbind(Name name) throws NamingException {
            unbind(name.toString());
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            rename(oldName.toString(), newName.toString());
        }

        public NamingEnumeration list(Name name) throws NamingException {
            return list(name.toString());
        }

        public NamingEnumeration listBindings(Name name) throws NamingException {
            return listBindings(name.toString());
        }

        public void destroySubcontext(Name name) throws NamingException {
            destroySubcontext(name.toString());
        }

        public Context createSubcontext(Name name) throws NamingException {
            return createSubcontext(name.toString());
        }

        public Object lookupLink(Name name) throws NamingException {
            return lookupLink(name.toString());
        }

        public NameParser getNameParser(Name name) throws NamingException {
            return getNameParser(name.toString());
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            // The prefix is cloned because addAll changes the Name it is called on, so the
            // caller's prefix stays as it was.
            return ((Name) prefix.clone()).addAll(name);
        }
    }

    /** The NameClassPairs (or Bindings) of one context, from a copy taken when listing starts. */
    static class ListEnumeration implements NamingEnumeration {

        private final Iterator entries;
        private final boolean withObjects;

        ListEnumeration(MockContext ctx, boolean withObjects) {
            // Iterating a synchronized map requires holding its lock. The snapshot taken here lets
            // bind or unbind run during the enumeration without a ConcurrentModificationException.
            synchronized (ctx.bindings) {
                this.entries = new LinkedHashMap(ctx.bindings).entrySet().iterator();
            }
            this.withObjects = withObjects;
        }

        public Object next() {
            if (!entries.hasNext()) throw new NoSuchElementException();
            Map.Entry e = (Map.Entry) entries.next();
            String name = (String) e.getKey();
            Object obj = e.getValue();
            if (withObjects) return new Binding(name, obj);
            // Gives the runtime class of the bound object, which is the MockContext class for a
            // subcontext.
            return new NameClassPair(name, obj.getClass().getName());
        }

        public boolean hasMore() {
            return entries.hasNext();
        }

        public boolean hasMoreElements() {
            return hasMore();
        }

        public Object nextElement() {
            return next();
        }

        /**
         * The snapshot holds no resources, so there is nothing to release.
         */
        public void close() {
        }
    }
}
