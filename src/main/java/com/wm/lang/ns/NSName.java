package com.wm.lang.ns;

import com.wm.util.Name;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of a node in the namespace, written <code>folder.sub:node</code>: the interface
 * (folder) part is dot-separated, the node part follows the colon. A name without a colon
 * names an interface (folder) itself. Names are interned, so the same text always gives the
 * same instance.
 */
public final class NSName implements java.io.Serializable, Comparable<NSName>
{
    private static final long serialVersionUID = 1L;

    /**
     * Every distinct name stays here once created; nothing is removed.
     */
    private static final ConcurrentHashMap<String, NSName> names = new ConcurrentHashMap<String, NSName>();

    private final String fullName;
    private final String ifcName;
    private final Name nodeName;

    private NSName(String full, String ifc, String node)
    {
        fullName = full;
        ifcName = ifc;
        nodeName = node == null ? null : Name.create(node);
    }

    /**
     * Returns the name for <code>folder.sub:node</code> or <code>folder.sub</code>; null for null.
     */
    public static NSName create(String name)
    {
        if (name == null)
            return null;
        // The name is trimmed before lookup, so " a:b " and "a:b" give the same instance.
        name = name.trim();
        NSName nm = names.get(name);
        if (nm != null)
            return nm;
        // The last colon splits the name: "a:b:c" gives folder "a:b" and node "c". validateName
        // rejects such a name, but create does not check.
        int colon = name.lastIndexOf(':');
        String ifc;
        String node;
        if (colon >= 0) {
            ifc = name.substring(0, colon);
            node = name.substring(colon + 1);
        } else {
            // a folder: its node name is the last dot-separated part
            int dot = name.lastIndexOf('.');
            // "a.b.c" gives folder "a.b" and node "c"; "top" gives folder "" and node "top".
            ifc = dot >= 0 ? name.substring(0, dot) : "";
            node = dot >= 0 ? name.substring(dot + 1) : name;
            nm = new NSName(name, ifc, node);
            // If two threads create the same name at once, both get the instance that was stored
            // first, so the same text still yields one instance.
            NSName old = names.putIfAbsent(name, nm);
            return old != null ? old : nm;
        }
        nm = new NSName(name, ifc, node);
        NSName old = names.putIfAbsent(name, nm);
        return old != null ? old : nm;
    }

    /**
     * Returns the name of node <code>node</code> in folder <code>ifc</code>.
     */
    public static NSName create(String ifc, String node)
    {
        // With an empty folder, node is parsed as a full name, so a colon or dots in it still
        // split it.
        if (ifc == null || ifc.length() == 0)
            return create(node);
        if (node == null || node.length() == 0)
            return create(ifc);
        return create(ifc + ":" + node);
    }

    /**
     * Checks a name for the characters the namespace does not accept; returns null when the
     * name is valid, otherwise a message saying what is wrong.
     */
    public static String validateName(String name)
    {
        if (name == null || name.trim().length() == 0)
            return "name is empty";
        String s = name.trim();
        int colon = s.indexOf(':');
        // The first and last colon differ only when there are two or more.
        if (colon != s.lastIndexOf(':'))
            return "name contains more than one ':'";
        if (colon == 0 || colon == s.length() - 1)
            return "name has an empty folder or node part";
        // A limit of -1 keeps trailing empty parts, so "a.b." reports an empty part.
        String[] parts = s.split("[.:]", -1);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 0)
                return "name has an empty part";
            if (Character.isDigit(p.charAt(0)))
                return "name part '" + p + "' starts with a digit";
            for (int j = 0; j < p.length(); j++) {
                char c = p.charAt(j);
                // Only letters, digits, '_', '$' and '-' are allowed; "a.b:my svc" fails on the
                // space.
                if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '-'))
                    return "name part '" + p + "' contains illegal character '" + c + "'";
            }
        }
        return null;
    }

    public String getFullName()
    {
        return fullName;
    }

    /**
     * The folder of this name: for <code>a.b:svc</code> it is <code>a.b</code>; a folder name
     * such as <code>a.b</code> is its own folder (its directory under the ns directory).
     */
    public Name getInterfaceName()
    {
        if (!isNodeName())
            return Name.create(fullName);
        if (ifcName == null || ifcName.length() == 0)
            return null;
        return Name.create(ifcName);
    }

    /**
     * The folder this name lives in as a name: for <code>a.b:svc</code> it is <code>a.b</code>;
     * a folder name is its own folder, so children can be named from it.
     */
    public NSName getInterfaceNSName()
    {
        if (!isNodeName())
            return this;
        if (ifcName == null || ifcName.length() == 0)
            return null;
        return create(ifcName);
    }

    /** The enclosing folder's name; null for a top-level folder. */
    public NSName getParent()
    {
        // For a folder this differs from getInterfaceNSName: "a.b" has parent "a" but is its own
        // interface name.
        if (ifcName == null || ifcName.length() == 0)
            return null;
        return create(ifcName);
    }

    public Name getNodeName()
    {
        return nodeName;
    }

    /** True when this names a folder (there is no colon). */
    public boolean isInterface()
    {
        return !isNodeName();
    }

    /** The dot-separated parts of the folder this name lives in (of a folder name, itself). */
    public Name[] getInterfacePath()
    {
        String ifc = isNodeName() ? ifcName : fullName;
        if (ifc == null || ifc.length() == 0)
            return new Name[0];
        String[] parts = ifc.split("\\.");
        Name[] n = new Name[parts.length];
        for (int i = 0; i < parts.length; i++)
            n[i] = Name.create(parts[i]);
        return n;
    }

    /**
     * The directory of this node below a package's ns directory: one directory per folder part,
     * and one more for the node itself.
     */
    public java.io.File getNodeDir(java.io.File nsDir)
    {
        java.io.File f = nsDir;
        Name[] path = getInterfacePath();
        for (int i = 0; i < path.length; i++)
            f = new java.io.File(f, path[i].toString());
        // "a.b:svc" maps to nsDir/a/b/svc; the folder "a.b" maps to nsDir/a/b.
        if (isNodeName())
            f = new java.io.File(f, nodeName.toString());
        return f;
    }

    public String getValue()
    {
        return fullName;
    }

    /** True when this names a node in a folder (the name has a colon). */
    public boolean isNodeName()
    {
        return fullName.indexOf(':') >= 0;
    }

    public String toString()
    {
        return fullName;
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Equality rests on the full text, so it also holds between instances that were not
        // interned together.
        return (o instanceof NSName) && ((NSName) o).fullName.equals(fullName);
    }

    public int hashCode()
    {
        return fullName.hashCode();
    }

    public int compareTo(NSName o)
    {
        return fullName.compareTo(o.fullName);
    }

    private Object readResolve()
    {
        // Re-interns on deserialization, so a read-back name is the same instance that create
        // returns.
        return create(fullName);
    }
}
