package com.wm.lang.wsdl;

import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

/**
 * Lookups in a WSDL definition (wsdl4j) and the definitions it imports.
 */
public class JavaxWSDLUtils
{
    /** The service of this name in the definition or any definition it imports; null if none. */
    public static Service getServiceFromContainingDefinition(QName serviceName, Definition def)
    {
        // Searches depth-first: this definition's own services come before those of any import.
        if (def == null || serviceName == null)
            return null;
        Service s = def.getService(serviceName);
        if (s != null)
            return s;
        for (Definition d : imported(def)) {
            s = getServiceFromContainingDefinition(serviceName, d);
            if (s != null)
                return s;
        }
        return null;
    }

    /**
     * The name of the service that has a port of this name bound with the named binding (local
     * name); null when there is none.
     */
    public static QName getServiceWithPortAndBinding(Definition def, String portName, String bindingName)
    {
        if (def == null)
            return null;
        // The first service in the map's iteration order that matches wins.
        for (Object o : def.getServices().values()) {
            Service s = (Service) o;
            Port p = s.getPort(portName);
            // A null binding name matches any binding. Otherwise only the binding's local name is
            // compared, not its namespace.
            if (p != null && (bindingName == null || (p.getBinding() != null && p.getBinding().getQName() != null
                    && bindingName.equals(p.getBinding().getQName().getLocalPart()))))
                return s.getQName();
        }
        for (Definition d : imported(def)) {
            QName q = getServiceWithPortAndBinding(d, portName, bindingName);
            if (q != null)
                return q;
        }
        return null;
    }

    /**
     * In wsdl4j each value of the imports map is a list of Import per namespace. Imports whose
     * definition was not loaded are skipped.
     */
    private static java.util.List<Definition> imported(Definition def)
    {
        java.util.List<Definition> l = new java.util.ArrayList<Definition>();
        Map imports = def.getImports();
        if (imports == null)
            return l;
        for (Iterator it = imports.values().iterator(); it.hasNext();) {
            Object v = it.next();
            if (v instanceof java.util.List) {
                for (Object i : (java.util.List) v)
                    if (i instanceof Import && ((Import) i).getDefinition() != null)
                        l.add(((Import) i).getDefinition());
            }
        }
        return l;
    }
}
