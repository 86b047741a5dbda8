package com.wm.app.audit.impl;

import com.wm.app.b2b.server.Server;
import com.wm.util.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Use to parse and update the auditing config file.
 */
public class AuditConfigParsingUtil {

	/**
	 * Created on first use by getDocumentBuilder and then reused for every parse; creation and
	 * use both happen while parseDocument holds the class lock.
	 */
	private static DocumentBuilder documentBuilder;

	/**
	 * Serializes the DOM as indented UTF-8 text; setLogDestinationURI writes these bytes straight
	 * back over the config file.
	 */
	public static byte[] documentToBytes(Document doc) throws Exception {
		byte data[] = null;
		DOMSource src = new DOMSource(doc);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamResult res = new StreamResult(baos);
		Transformer tfmr = TransformerFactory.newInstance().newTransformer();
		tfmr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tfmr.setOutputProperty(OutputKeys.INDENT, "yes");
		tfmr.transform(src, res);
		data = baos.toByteArray();
		baos.close();
		return data;
	}

	/**
	 * Reads the config file from the server's auditing directory. Returns null when the
	 * destination has no uri child.
	 */
	public static String getLogDestinationURI(String destName)
			throws Exception {
		File cfgFile = new File(Server.getResources().getAuditingDir(),
				AuditConfigUtil.AUDIT_CFG_FILE);
		byte[] fileBytes = Files.readFully(cfgFile);
		Document doc = parseDocument(fileBytes);
		// Null when no destination has that name; the lookup on the next line then fails with a
		// NullPointerException.
		Node dest = getLogDestination(doc, destName);
		return (getLogDestinationURI(dest));
	}

	/**
	 * Reads, edits and rewrites the whole file. Comments are dropped at parse time, so any
	 * comments in the file are lost when it is written back.
	 */
	public static void setLogDestinationURI(String destName, String destURI)
			throws Exception {
		File cfgFile = new File(Server.getResources().getAuditingDir(),
				AuditConfigUtil.AUDIT_CFG_FILE);
		byte[] fileBytes = Files.readFully(cfgFile);
		Document doc = parseDocument(fileBytes);
		Node dest = getLogDestination(doc, destName);
		setLogDestinationURI(dest, destURI);
		fileBytes = documentToBytes(doc);
		Files.write(cfgFile, fileBytes);
	}

	/**
	 * Get or create the DocumentBuilder.
	 * 
	 * @return the DocumentBuilder (singleton).
	 * @exception ParserConfigurationException
	 */
	private static DocumentBuilder getDocumentBuilder()
			throws ParserConfigurationException {
		// Only called while the class lock is held, so a single builder is created.
		if (documentBuilder == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Entity references are left as nodes rather than expanded, so text read through
			// getTextContent may differ from what a full-expanding parser would return.
			factory.setExpandEntityReferences(false);
			// Because comments are discarded here, a later write-back through documentToBytes
			// removes them from the file.
			factory.setIgnoringComments(true);
			// Element names are matched on their raw tag names, so a prefixed tag such as a:name
			// would not match "name".
			factory.setNamespaceAware(false);
			documentBuilder = factory.newDocumentBuilder();
		}
		return documentBuilder;
	}

	/**
	 * Parse XML document represented by an array of Bytes.
	 * 
	 * @param docBytes
	 *            array of Bytes representing XML document.
	 * @return a Document object (DOM Tree).
	 * @exception Exception
	 *                if the document cannot be parsed.
	 */
	public static Document parseDocument(byte[] docBytes) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(docBytes);
		synchronized (AuditConfigParsingUtil.class) {
			return (getDocumentBuilder().parse(bais));
		}
	}

	/**
	 * Returns the first logDestination whose direct name child has text exactly equal to destName,
	 * with case and whitespace both significant; null if none. A null destName never matches.
	 */
	public static Node getLogDestination(Document doc, String destName) {
		NodeList dests = doc.getElementsByTagName("logDestination");
		int len = dests.getLength();
		for (int i = 0; i < len; i++) {
			Node dest = dests.item(i);
			NodeList destChildren = dest.getChildNodes();
			int len2 = destChildren.getLength();
			for (int j = 0; j < len2; j++) {
				Node child = destChildren.item(j);
				if (Node.ELEMENT_NODE == child.getNodeType()) {
					if (child.getNodeName().equals("name")) {
						if (child.getTextContent().equals(destName)) {
							return dest;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the text of the first direct uri child element, or null when there is none.
	 */
	public static String getLogDestinationURI(Node dest) {
		NodeList destChildren = dest.getChildNodes();
		int len = destChildren.getLength();
		for (int i = 0; i < len; i++) {
			Node child = destChildren.item(i);
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				if (child.getNodeName().equals("uri")) {
					return (child.getTextContent());
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the getter, this updates every direct uri child, not just the first. Nothing is added
	 * when there is no uri child.
	 */
	public static void setLogDestinationURI(Node dest, String destURI) {
		NodeList destChildren = dest.getChildNodes();
		int len = destChildren.getLength();
		for (int i = 0; i < len; i++) {
			Node child = destChildren.item(i);
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				if (child.getNodeName().equals("uri")) {
					child.setTextContent(destURI);
				}
			}
		}
	}
}
