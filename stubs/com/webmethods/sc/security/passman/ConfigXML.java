package com.webmethods.sc.security.passman;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.webmethods.sc.security.passman.impl.PassManConfig;

/**
 * Stand-in for the reader of the password manager's XML configuration:
 * <pre>
 * &lt;passman&gt;
 *   &lt;datastore class="..."&gt;&lt;param name="fileName"&gt;store file&lt;/param&gt;&lt;/datastore&gt;
 *   &lt;masterpassword class="..."&gt;&lt;param name="fileName"&gt;master password file&lt;/param&gt;&lt;/masterpassword&gt;
 *   &lt;encryptor code="AES" class="..." default="true"/&gt;
 *   &lt;expirationInterval&gt;days&lt;/expirationInterval&gt;
 * &lt;/passman&gt;
 * </pre>
 * A relative fileName is taken from the directory of the XML file.
 */
public final class ConfigXML
{
    private ConfigXML()
    {
    }

    public static PassManConfig configFromXMLFile(String fileName) throws IOException
    {
        File file = new File(fileName);
        if (!file.exists()) {
            throw new PasswordManagerException("Password manager configuration " + fileName + " does not exist");
        }
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new PasswordManagerException("Cannot read " + fileName + ": " + e.getMessage(), e);
        }
        File base = file.getAbsoluteFile().getParentFile();
        Element root = doc.getDocumentElement();
        PassManConfig cfg = new PassManConfig();
        Element ds = child(root, "datastore");
        if (ds != null) {
            cfg.setDataStore(attr(ds, "class"), params(ds, base));
        }
        Element mp = child(root, "masterpassword");
        if (mp != null) {
            cfg.setMasterPassword(attr(mp, "class"), params(mp, base));
        }
        NodeList encs = root.getElementsByTagName("encryptor");
        for (int i = 0; i < encs.getLength(); i++) {
            Element e = (Element) encs.item(i);
            cfg.addEncryptor(e.getAttribute("code"), attr(e, "class"));
            if ("true".equalsIgnoreCase(e.getAttribute("default"))) {
                cfg.setDefaultEncryptorCode(e.getAttribute("code"));
            }
        }
        Element exp = child(root, "expirationInterval");
        if (exp != null) {
            cfg.setMasterExpirationInterval(Integer.parseInt(exp.getTextContent().trim()));
        }
        return cfg;
    }

    private static Map params(Element parent, File base)
    {
        Map<String, String> m = new HashMap<String, String>();
        NodeList nl = parent.getElementsByTagName("param");
        for (int i = 0; i < nl.getLength(); i++) {
            Element p = (Element) nl.item(i);
            String name = p.getAttribute("name");
            String value = p.getTextContent().trim();
            if ("fileName".equals(name) && !new File(value).isAbsolute() && base != null) {
                value = new File(base, value).getPath();
            }
            m.put(name, value);
        }
        return m;
    }

    private static String attr(Element e, String name)
    {
        String v = e.getAttribute(name);
        return v.length() == 0 ? null : v;
    }

    private static Element child(Element parent, String name)
    {
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
