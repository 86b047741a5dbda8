package com.wm.soap.coder;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Namespace declarations for the XML of a document type.
 */
public class NamespaceUtil {

    private NamespaceUtil() {
    }

    /**
     * The namespaces the schema types of the record's fields (at any depth) belong to, each
     * under a generated prefix ns1, ns2, ... in the order they are first met: prefix to Name.
     */
    public static Values getNsDecls(NSRecord record) {
        Values decls = new Values();
        if (record != null)
            collect(record, decls, new HashMap(), new IdentityHashMap());
        return decls;
    }

    /**
     * visited is keyed by identity, so a record met again through a cycle or a shared field is
     * walked once and the recursion ends.
     */
    private static void collect(NSRecord rec, Values decls, HashMap seen, IdentityHashMap visited) {
        if (visited.put(rec, rec) != null)
            return;
        NSField[] fields = rec.getFields();
        if (fields == null)
            return;
        for (int i = 0; i < fields.length; i++) {
            NSField f = fields[i];
            if (f == null)
                continue;
            // The type name is added before the declared type and before any nested fields, which
            // decides which namespace gets the lower number.
            add(f.getSchemaTypeName(), decls, seen);
            add(f.getDeclaredSchemaType(), decls, seen);
            if (f instanceof NSRecord)
                collect((NSRecord) f, decls, seen, visited);
        }
    }

    private static void add(QName q, Values decls, HashMap seen) {
        if (q == null)
            return;
        String ns = q.getNamespace();
        if (ns == null || ns.length() == 0 || seen.containsKey(ns))
            return;
        // Prefixes count the namespaces seen so far, so the third new namespace gets ns3. Repeats
        // and empty namespaces return before this line, so the numbers have no gaps.
        String prefix = "ns" + (seen.size() + 1);
        seen.put(ns, prefix);
        decls.put(prefix, Name.create(ns));
    }
}
