/*
 * Merges the iterator-service cache configuration into the core cache configuration in the
 * destination installation's config/Caching directory. migrate reads both XML files, and
 * migrateConfiguration parses them with external entities and DTD loading turned off. It copies
 * each cache element whose name starts with "Iterator" into a copy of the core document, appends a
 * fixed ActiveOpenIDRequests cache definition, and serialises the result with the small writer at
 * the end of the class. The core file is then overwritten and the iterator-service file deleted,
 * and success or failure is recorded both as a message and as a migration event.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.dom.DOMUtil;
import com.wm.util.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CoreCacheManagerMigrator extends MigrationBase {

	private final static String CORE_FILE_NAME = "ZallaDor-IS-Core.xml";
	private final static String BATCH_SERVICE_FILE_NAME = "ZallaDor-IS-IteratorService.xml";
	
	public void migrate(IData inputData) {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File destDir = new File(installationData.getDestDir());
		// Without the iterator-service file there is nothing to merge, so the step ends silently;
		// a missing core file, by contrast, is reported as an error.
		File batchSvcFile = getConfigFile(destDir, BATCH_SERVICE_FILE_NAME);
		if (!batchSvcFile.exists()) {
			return;
		}
		
		File coreFile = getConfigFile(destDir, CORE_FILE_NAME);
		if (!coreFile.exists()) {
			addError("coreEhcacheMigratorError", coreFile.getAbsolutePath(), null);
			return;
		}
		
		try {
			String batchSvcStr = readFile(batchSvcFile);
			String coreStr = readFile(coreFile);
			
			// Parsing and serialising finish before the core file is overwritten, so a parse error
			// leaves both files as they were and is reported by the catch below.
			String newContents = migrateConfiguration(batchSvcStr, coreStr);
			if (newContents != null) {
				Files.write(coreFile, newContents.getBytes());
			}
			
			// The iterator-service file is removed only after the merged core file is written, and
			// a failed delete is ignored.
			if (batchSvcFile.exists()) {
				try { batchSvcFile.delete(); } catch (Exception e) {}
			}
			
			addMessage("coreEhcacheMigratorSuccess", coreFile.getAbsolutePath());
		} catch (Exception ex) {
			addError("coreEhcacheMigratorError", coreFile.getAbsolutePath(), ex);
		}
	}
	
	/**
	 * args must hold at least one value, because args[0] becomes the event's subject; migrate
	 * passes the core file path.
	 */
	public void addMessage(String msg, Object... args) {
		MigrationUtil.recordMessage(msg, args);
		String fmtMsg = MigrationUtil.formatMessage(msg, args);
		MigrationEvent event = new MigrationEvent(migratorBean.getName(), args[0].toString(), fmtMsg);
		MigrationApp.addMigrationEvent(event);
	}

	public void addError(String msg, Object arg, Exception ex) {
		// ex is null when the error has no underlying exception
		String errMsg = (ex != null) ? ex.getLocalizedMessage() : null;
		// The message template gets two parameters, the subject and the exception text, and the
		// text is null when ex is null. arg must be non-null because its toString names the event.
		Object[] fmtParams = new Object[] { arg, errMsg };
		MigrationUtil.recordError(msg, fmtParams, ex); 
		String fmtMsg = MigrationUtil.formatMessage(msg, fmtParams);
		MigrationEvent event = new MigrationEvent(migratorBean.getName(), arg.toString(), fmtMsg, false, errMsg, ex);
		MigrationApp.addMigrationEvent(event);
	}

	/**
	 * Decodes with the platform default charset, the same one getBytes uses when the string is
	 * parsed and written back.
	 */
	public String readFile(File file) throws IOException {
		byte[] bytes = Files.readFully(file);
		return new String(bytes);
	}

	/**
	 * Resolves to <isDir>/config/Caching/<cfgFileName>.
	 */
	public File getConfigFile(File isDir, String cfgFileName) {
		return new File(isDir, "config" + File.separator + "Caching" + File.separator + cfgFileName);
	}
	
	private Document getDocument(DocumentBuilder db, InputStream xmlInput) throws Exception {
		return db.parse(xmlInput);
	}
	
	private Document getDocument(DocumentBuilder db, String xmlStr) throws Exception {
		return getDocument(db, new ByteArrayInputStream(xmlStr.getBytes()));
	}
	
	/**
	 * getElementsByTagName finds cache elements at any depth under the root, not only direct
	 * children.
	 */
	private NodeList getCacheElements(Document doc) {
		Element root = doc.getDocumentElement();
		return root.getElementsByTagName("cache");
	}

	private void copyBatchSvcElements(Document fromDoc, Document toDoc) {
		Element toRoot = toDoc.getDocumentElement();
		
		NodeList caches = getCacheElements(fromDoc);
		for (int i=0; i<caches.getLength(); i++) {
			Node node = caches.item(i);
			if (node instanceof Element) {
				Element cacheElmt = (Element) node;
				// getAttribute yields an empty string for a missing name, so unnamed caches are
				// skipped like any name that doesn't start with "Iterator".
				String cacheName = cacheElmt.getAttribute("name");
				if (cacheName != null && cacheName.startsWith("Iterator")) {
					boolean deep = true;
					Element newElmt = (Element) toDoc.importNode(cacheElmt, deep);
					toRoot.appendChild(newElmt);
				}
			}
		}
	}
	
	/**
	 * Builds the result in the empty updatedCoreDoc in three steps. A deep copy of the core root
	 * goes in first, then the Iterator caches are appended after its existing children, and last
	 * the new ActiveOpenIDRequests cache with its persistence and terracotta/nonstop children.
	 */
	private void migrateData(Document batchSvcDoc, Document coreDoc, Document updatedCoreDoc) {
		boolean deep = true;
		
		Element coreRoot = (Element) updatedCoreDoc.importNode(coreDoc.getDocumentElement(), deep);
		updatedCoreDoc.appendChild(coreRoot);
		
		copyBatchSvcElements(batchSvcDoc, updatedCoreDoc);
		
		// The new cache has a 60-second time to live, 5000 entries on heap and on disk, and no
		// persistence. Its non-clustered STRONG terracotta section has a nonstop timeout of 45000
		// ms with immediate timeout.
		Element cacheElement = DOMUtil.appendNewChild(
				coreRoot, 
				"cache", 
				new String[][] {
						{"name", "ActiveOpenIDRequests"},
						{"timeToLiveSeconds", "60"},
						{"maxEntriesLocalHeap", "5000"},
						{"maxEntriesLocalDisk", "5000"}
				}, 
				null);
		
		DOMUtil.appendNewChild(
				cacheElement, 
				"persistence", 
				new String[][] {
						{"strategy", "none"},
				}, 
				null);
		
		Element terracottaElement = DOMUtil.appendNewChild(
				cacheElement, 
				"terracotta", 
				new String[][] {
						{"clustered", "false"},
						{"consistency", "STRONG"},
				}, 
				null);

		DOMUtil.appendNewChild(
				terracottaElement, 
				"nonstop", 
				new String[][] {
						{"immediateTimeout", "true"},
						{"timeoutMillis", "45000"},
				}, 
				null);
	}
	
	public String migrateConfiguration(String batchSvcConfigXml, String coreConfigXml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		// The core document is parsed first, and if either parse fails the exception leaves this
		// method before anything is built.
		Document coreDoc = getDocument(db, coreConfigXml);
		Document batchSvcDoc = getDocument(db, batchSvcConfigXml);
	
		Document newCoreDoc = db.newDocument();
		migrateData(batchSvcDoc, coreDoc, newCoreDoc);
		// Only the document element is serialised, so no XML declaration is written.
		return getString(newCoreDoc.getDocumentElement());
	}
	
	/**
	 * Four spaces per level, for example indent 2 gives 8 spaces.
	 */
	private static String spaces(int indent) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<indent*4; i++) 
			sb.append(' ');
		return sb.toString();
	}
	
	public static void println(PrintWriter writer, int indent, String str) {
		writer.println(spaces(indent) + str);
	}

	private static String escapeAttr(String value) {
		// Escapes &, < and the double quote so values stay valid inside the double quotes write
		// uses. & is replaced first so the ampersands added by the other replacements are not
		// escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Serialises the element tree starting at indent level 0 and returns the collected text.
	 */
	public static String getString(Element elmt) throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		write(pw, elmt, 0);
		sw.flush();
		sw.close();
		return sw.toString();
	}
	
	/**
	 * Writes an open tag, then each attribute on its own line one level deeper with '>' after the
	 * last, then the child elements one level deeper, then a closing tag. An element without
	 * children still gets separate lines, so <persistence strategy="none"> becomes three lines.
	 */
	private static void write(PrintWriter writer, Element elmt, int indent) {
		NamedNodeMap attrs = elmt.getAttributes();
		NodeList children  = elmt.getChildNodes();
		String elmtName = elmt.getNodeName();
		
		if (attrs == null || attrs.getLength() == 0) {
			println(writer, indent, "<" + elmtName + ">");
		} else {
			println(writer, indent, "<" + elmtName);
			
			for (int i=0; i<attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				String attrStr = attr.getNodeName() + "=\"" + escapeAttr(attr.getNodeValue()) + "\"";
				if (i == (attrs.getLength()-1)) {
					attrStr += ">";
				}
				println(writer, indent+1, attrStr);
			}
		}
		
		for (int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			write(writer, child, indent+1);
		}
		
		println(writer, indent, "</" + elmtName + ">");
	}
	
	/**
	 * Only element nodes are written; text, comments and other node kinds are dropped from the
	 * output.
	 */
	private static void write(PrintWriter writer, Node node, int indent) {
		if (node instanceof Element) {
			write(writer, (Element)node, indent);
		}
	}
}
