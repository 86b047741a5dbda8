package com.wm.lang.xql;

import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Node;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * An XQL path query: child element steps joined by slashes (<code>SOAP-ENV:Envelope/SOAP-ENV:Body</code>),
 * each a name with an optional prefix resolved through the namespace declarations given, and an
 * optional <code>[i]</code> index.
 */
public class XqlQuery extends TreeExpression
{
    private final String[] path;

    public XqlQuery(String query, Values nsDecls) throws WattException
    {
        // "*" gives the superclass a query that parses; this class walks its own path instead.
        super("*", nsDecls);
        if (query == null || query.trim().length() == 0)
            throw new WattException("Empty query");
        String q = query.trim();
        // A leading slash is dropped, so "/a/b" and "a/b" are the same path.
        if (q.startsWith("/"))
            q = q.substring(1);
        path = q.split("/");
    }

    /** The first node the path leads to from the given node; null when there is none. */
    public Node getNode(Object node) throws WattException
    {
        if (!(node instanceof Node))
            throw new WattException("A query runs on a node of an XML tree");
        List<Node> cur = new ArrayList<Node>();
        cur.add((Node) node);
        for (int i = 0; i < path.length; i++) {
            String step = path[i].trim();
            int index = -1;
            int lb = step.indexOf('[');
            // An index is read only when '[' is not the first character and the step ends with
            // ']'.
            if (lb > 0 && step.endsWith("]")) {
                try {
                    index = Integer.parseInt(step.substring(lb + 1, step.length() - 1).trim());
                } catch (NumberFormatException e) {
                    throw new WattException("Bad index in query step '" + step + "'");
                }
                step = step.substring(0, lb);
            }
            List<Node> next = new ArrayList<Node>();
            // Each step gathers the matching children of every current node, in order.
            for (Node n : cur)
                next.addAll(children(n, new String[] { step }));
            // The index counts across that combined list, not per parent. For two a elements each
            // with one b, "a/b[1]" gives the b of the second a.
            if (index >= 0)
                next = index < next.size() ? java.util.Collections.singletonList(next.get(index)) : new ArrayList<Node>();
            // The walk stops as soon as a step matches nothing.
            if (next.isEmpty())
                return null;
            cur = next;
        }
        return cur.get(0);
    }
}
