package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * Helpers for the services that query or build XML documents.
 */
public class QueryDocument
{
    private QueryDocument()
    {
    }

    /**
     * Turns the namespace declarations a service was given into a prefix-to-URI table. They
     * may come as a document of prefix/URI pairs, as a list of documents each with a "prefix"
     * and a "uri", or as an array of {prefix, uri} pairs; entries without a URI are skipped.
     * The service name is only used to say who passed bad declarations.
     */
    public static Values createNsDecls(Object nsDecls, String serviceName)
    {
        Values out = new Values();
        // Without declarations the table is empty rather than an error.
        if (nsDecls == null)
            return out;
        if (nsDecls instanceof IData[]) {
            IData[] list = (IData[]) nsDecls;
            for (int i = 0; i < list.length; i++) {
                if (list[i] == null)
                    continue;
                IDataCursor c = list[i].getCursor();
                String prefix = null;
                String uri = null;
                // String.valueOf takes any non-string prefix or uri as its text. A missing prefix
                // becomes "", the default namespace.
                if (c.first("prefix"))
                    prefix = String.valueOf(c.getValue());
                if (c.first("uri"))
                    uri = String.valueOf(c.getValue());
                c.destroy();
                if (uri != null)
                    out.put(prefix == null ? "" : prefix, uri);
            }
        } else if (nsDecls instanceof IData) {
            IDataCursor c = ((IData) nsDecls).getCursor();
            // In the document form each key is a prefix and the value's text is its URI. Null
            // values are skipped.
            while (c.next()) {
                Object v = c.getValue();
                if (v != null)
                    out.put(c.getKey(), v.toString());
            }
            c.destroy();
        } else if (nsDecls instanceof String[][]) {
            String[][] pairs = (String[][]) nsDecls;
            for (int i = 0; i < pairs.length; i++) {
                // Rows shorter than two or without a URI are skipped. A null prefix becomes "".
                if (pairs[i] != null && pairs[i].length >= 2 && pairs[i][1] != null)
                    out.put(pairs[i][0] == null ? "" : pairs[i][0], pairs[i][1]);
            }
        } else {
            // Any other type, such as a single String, is refused, naming the calling service.
            throw new IllegalArgumentException(serviceName + ": nsDecls must be a document or a list of prefix/uri pairs, not "
                    + nsDecls.getClass().getName());
        }
        return out;
    }
}
