package com.webmethods.sc.distributedlocking.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.webmethods.sc.distributedlocking.LockManagerConfig;

/**
 * Stand-in for the locking component's configuration reader. The file
 * (DBLockConfig.xml) may hold &lt;defaultWait&gt; and &lt;pollInterval&gt; in
 * milliseconds; a missing or unreadable file gives the defaults.
 */
public final class ConfigHelper
{
    private ConfigHelper()
    {
    }

    public static LockManagerConfig loadLockManagerConfigFromFile(String fileName)
    {
        LockManagerConfig cfg = new LockManagerConfig();
        File f = fileName == null ? null : new File(fileName);
        if (f == null || !f.isFile()) {
            return cfg;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(f);
            String v = text(doc, "defaultWait");
            if (v != null) {
                cfg.setDefaultWait(Long.parseLong(v));
            }
            v = text(doc, "pollInterval");
            if (v != null) {
                cfg.setPollInterval(Long.parseLong(v));
            }
        } catch (Exception e) {
            System.err.println("Cannot read lock configuration " + fileName + ": " + e.getMessage());
        }
        return cfg;
    }

    private static String text(Document doc, String tag)
    {
        NodeList nl = doc.getElementsByTagName(tag);
        if (nl.getLength() == 0) {
            return null;
        }
        String t = nl.item(0).getTextContent().trim();
        return t.length() == 0 ? null : t;
    }
}
