package com.wm.cacheddom;

import com.wm.lang.xml.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses large XML documents under the memory accounting of an XML store: while a document is
 * parsed it holds as many local bytes of the store's shared budget as its text has, so parsers
 * wait instead of together running the heap out. A document over the store's per-document limit
 * is refused.
 */
public class CachedDocumentCoderImpl {

    public CachedDocumentCoderImpl() {
    }

    /**
     * Parses the stream into a document node.
     * @param encoding the character encoding, or null to take it from the document
     * @param store the store whose budget the parse is counted against, or null
     */
    public Document parse(InputStream in, String encoding, XMLStore store) throws Exception {
        // Only a throttled store has a budget; any other store, or null, parses with no size limit
        // and no accounting.
        XMLStoreThrottledBase budget = store instanceof XMLStoreThrottledBase ? (XMLStoreThrottledBase) store : null;
        long limit = budget == null ? -1 : budget.getMaxDocumentLocalBytes();
        // The whole text is read first so the exact byte count is known before any budget is
        // taken; chunks are the partition size, or 10000 bytes without a store.
        byte[] text = readAll(in, limit, budget == null ? 10000 : budget.getDefaultPartitionBytes());
        if (budget == null)
            return new Document(new ByteArrayInputStream(text), null, encoding, false, true);
        // Taken only after reading, and released in finally even when parsing fails, so the bytes
        // held match the text and waiting parsers are woken.
        budget.acquireLocalBytes(text.length);
        try {
            return new Document(new ByteArrayInputStream(text), null, encoding, false, true);
        } finally {
            budget.releaseLocalBytes(text.length);
        }
    }

    private static byte[] readAll(InputStream in, long limit, int chunk) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[chunk > 0 ? chunk : 10000];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
            // A limit of 0 or less means none. The check runs after each chunk, so up to one chunk
            // past the limit is read before the document is refused.
            if (limit > 0 && bos.size() > limit)
                throw new IOException("The XML document is larger than the " + limit + " bytes allowed for one document.");
        }
        return bos.toByteArray();
    }
}
