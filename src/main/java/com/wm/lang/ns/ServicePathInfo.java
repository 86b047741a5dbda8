package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths to the places inside a node where it uses another node, as dependency references
 * carry them. A path is a chain of steps <code>type(index)</code> joined by <code>|</code>;
 * the last step may carry a field path after <code>=</code>, e.g.
 * <code>signature(1)=/doc;4;0;a.b:doc</code> for a field of a service's input.
 */
public class ServicePathInfo
{
    /** One step of a path. */
    public static class ServicePathItem
    {
        private final String type;
        private final int index;
        private final String subPath;

        public ServicePathItem(String type, int index, String subPath)
        {
            this.type = type;
            this.index = index;
            this.subPath = subPath;
        }

        public String getType()
        {
            return type;
        }

        public int getIndex()
        {
            return index;
        }

        public String getSubPath()
        {
            return subPath;
        }

        public String toString()
        {
            return type + "(" + index + ")" + (subPath == null ? "" : "=" + subPath);
        }
    }

    public static final String SEPARATOR = "|";

    /**
     * One shared instance; the protected constructor lets a subclass keep its own shared instance.
     */
    private static final ServicePathInfo current = new ServicePathInfo();

    protected ServicePathInfo()
    {
    }

    public static ServicePathInfo current()
    {
        return current;
    }

    /** The path of one step: type, index (-1 for none) and field path. */
    public String createPath(String type, int index, String subPath)
    {
        // Index -1 is written as it is and a null field path adds no "=", e.g. ("signature", 1,
        // "/doc;4;0") gives "signature(1)=/doc;4;0".
        return new ServicePathItem(type, index, subPath).toString();
    }

    /** Appends a step to a path. */
    public String appendPath(String path, String type, int index, String subPath)
    {
        String step = createPath(type, index, subPath);
        // A null or empty path gives the step alone, with no leading separator, e.g.
        // "signature(1)" plus ("x", 2, null) gives "signature(1)|x(2)".
        return (path == null || path.length() == 0) ? step : path + SEPARATOR + step;
    }

    /**
     * The steps of a path; an empty string gives none, null throws.
     */
    public ServicePathItem[] parsePath(String path) throws NSException
    {
        if (path == null)
            throw new NSException(com.wm.lang.ns.resources.NSExceptionBundle.class,
                com.wm.lang.ns.resources.NSExceptionBundle.ILLEGAL_PATH_NULL, "");
        List<ServicePathItem> l = new ArrayList<ServicePathItem>();
        int start = 0;
        while (start < path.length()) {
            int open = path.indexOf('(', start);
            int close = open < 0 ? -1 : path.indexOf(')', open);
            // The type must not be empty: a step that starts with '(' is rejected, and so is a
            // step with no ')' after its '('.
            if (open <= start || close < 0)
                throw new NSException(com.wm.lang.ns.resources.NSExceptionBundle.class,
                    com.wm.lang.ns.resources.NSExceptionBundle.ILLEGAL_ARGUMENT_PATH, "", path);
            String type = path.substring(start, open);
            int index;
            try {
                // Blanks around the index are allowed and it may be negative, so "(-1)" parses.
                index = Integer.parseInt(path.substring(open + 1, close).trim());
            } catch (NumberFormatException e) {
                throw new NSException(com.wm.lang.ns.resources.NSExceptionBundle.class,
                    com.wm.lang.ns.resources.NSExceptionBundle.ILLEGAL_ARGUMENT_PATH, "", path);
            }
            int next = close + 1;
            String sub = null;
            if (next < path.length() && path.charAt(next) == '=') {
                // A field path runs to the next separator, so it cannot itself hold a '|'.
                int sep = path.indexOf(SEPARATOR, next + 1);
                sub = sep < 0 ? path.substring(next + 1) : path.substring(next + 1, sep);
                next = sep < 0 ? path.length() : sep;
            }
            l.add(new ServicePathItem(type, index, sub));
            if (next < path.length()) {
                // After a step only a separator or the end may follow; a trailing separator is
                // accepted and adds no step.
                if (!path.startsWith(SEPARATOR, next))
                    throw new NSException(com.wm.lang.ns.resources.NSExceptionBundle.class,
                        com.wm.lang.ns.resources.NSExceptionBundle.ILLEGAL_ARGUMENT_PATH, "", path);
                next += SEPARATOR.length();
            }
            start = next;
        }
        return l.toArray(new ServicePathItem[l.size()]);
    }

    /**
     * What a path leads to in a node: for a record, the field at the field path; for a
     * service, the signature record (index 1 input, 2 output) or the field in it; for a
     * specification step (index -1), the specification's name. Null when it leads nowhere.
     */
    public Object get(Object node, String path)
    {
        if (node == null || path == null)
            return null;
        // For a record, a path with no '(' is taken as a bare field path.
        if (node instanceof NSRecord && !path.contains("(")) {
            return NSRecordWmPathProcessor.get((NSRecord) node, path);
        }
        ServicePathItem[] items;
        try {
            items = parsePath(path);
        } catch (NSException e) {
            // A malformed path gives null rather than an exception.
            return null;
        }
        if (items.length == 0)
            return null;
        // Only the first step is read; further steps do not change the result.
        ServicePathItem it = items[0];
        if (node instanceof NSService && "signature".equals(it.getType())) {
            NSService svc = (NSService) node;
            if (it.getIndex() < 0)
                return svc.getSpecification();
            NSSignature sig = svc.getSignature();
            if (sig == null)
                return null;
            // Any index other than 1 picks the output, so 0 or 3 also give the output record.
            NSRecord r = it.getIndex() == 1 ? sig.getInput() : sig.getOutput();
            if (it.getSubPath() == null || it.getSubPath().length() == 0)
                return r;
            return NSRecordWmPathProcessor.get(r, it.getSubPath());
        }
        // For a record the step's type and index are ignored; only its field path counts.
        if (node instanceof NSRecord && it.getSubPath() != null)
            return NSRecordWmPathProcessor.get((NSRecord) node, it.getSubPath());
        return null;
    }

    /** The fields along a field path in a record, one per step (null for a missing step). */
    public Object[] getPathNodes(NSRecord record, String path)
    {
        // A null or empty path gives an empty array.
        WmPathItem[] items = WmPathInfo.parsePath(path);
        Object[] nodes = new Object[items.length];
        NSRecord r = record;
        for (int i = 0; i < items.length; i++) {
            NSField f = r == null ? null : NSRecordWmPathProcessor.get(r, items[i]);
            nodes[i] = f;
            // A reference step continues in the referenced document type; once a step is missing
            // or is not a record, every later entry is null.
            r = f instanceof NSRecordRef ? ((NSRecordRef) f).getNSRecord() : (f instanceof NSRecord ? (NSRecord) f : null);
        }
        return nodes;
    }
}
