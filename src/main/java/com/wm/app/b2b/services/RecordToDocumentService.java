package com.wm.app.b2b.services;

import com.wm.util.Config;

/**
 * Settings of the conversion of documents to XML.
 */
public class RecordToDocumentService {

    /**
     * Whether the namespace declarations of a document are all put on its root element
     * (watt.server.xml.setNamespaceURIsToRoot) rather than on the elements that use them.
     */
    public static boolean setNamespaceURIsToRoot =
        Config.getBooleanProperty(false, "watt.server.xml.setNamespaceURIsToRoot");
}
