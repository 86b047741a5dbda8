package com.wm.app.b2b.services;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.util.Config;
import com.wm.util.List;
import com.wm.util.LocalizedException;
import com.wm.util.XOPObject;
import com.wm.util.xform.StringDT;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;

/**
 * This class serializes an IS document into XML. The output is written
 * either to a given output stream or into a StringWriter.
 */
public class ISDocumentToXMLStringSerializer implements ISDocumentToXMLSerializer {
	private static final int DEFAULT_BUFFER_SIZE              = 4096;
	private static final String BUFFER_SIZE_KEY               = "watt.server.recordToDocument.bufferSize";
	/**
	 * Read once when the class loads; init falls back to this when no positive "bufferSize" is
	 * given, though the value is never applied to the writer.
	 */
	private static int bufferSizePropertyVal = -1;	
	private StringWriter writer = null;
	private String cache;
	String encoding = "UTF8";;
	private boolean                     htmlEncode;
	private boolean closeStream;
	private OutputStream os;
	private IOException writeError;
	private static final int ADD_BODY = 1;
	private static final int ADD_CHLD = 2;

	static {
		bufferSizePropertyVal = Config.getIntProperty(DEFAULT_BUFFER_SIZE, BUFFER_SIZE_KEY);
		
	}
	
	/** Constructor */
	public ISDocumentToXMLStringSerializer() {
	}

	
	/**
	 * Reads the serializer properties: buffer size, output stream, whether
	 * to close the stream and whether to HTML-encode values.
	 */
	public void init(IData in) {


		int defaultStringBufferSize = bufferSizePropertyVal;
		
		// read the properties
		IDataCursor idc = in.getCursor();

		// get the buffer size
		if (idc.first("bufferSize")) {
			defaultStringBufferSize = IDataUtil.getInt(idc);
			// validate buffer size
			if (defaultStringBufferSize<1)
				defaultStringBufferSize = bufferSizePropertyVal;
		}			

		if (idc.first("outputStream")){
			os = (OutputStream) idc.getValue();
		}
		else{
			// create the string writer
			writer = new StringWriter();
		}
		// look for boolean for closing handle
		if (idc.first("closeStream")) {
			closeStream = IDataUtil.getBoolean(idc);
		}
		htmlEncode = IDataUtil.getBoolean(idc, "encode", false);

	}

	public Object  getResult() throws Exception{
		if (os != null) {
			return null;
		} else {
			// convert the writer content to a string.
			String result = writer.toString();
			
			// Make sure that the result String does not have '\n' in the beginning
			if (result != null && result.startsWith("\n"))
				result = result.replaceFirst("\\n", "");
			return result;
		}		
	}

	/**
	 *	Call this method once writing of the XML document is finished.  
	 */
	public void close() throws IOException {
		// Flushes the held-back string; without this the last closing tag never reaches the stream
		// or writer.
		append(null);

		if(os != null && closeStream){
			os.close();
		}	
		if (writeError != null) {
			throw writeError;
		}
	}


	/* the last appended string is held back in cache so it can still be changed */
	private void append(String str){
		// The first string is only parked, and each later call flushes the previous one. close()
		// passes null to push out the last piece, so a caller that never calls close() loses its
		// final string.
		if (cache == null) {
			cache = str;
			return;
		}

		try{
			if (cache != null) {
				if (os != null) {
					// Bytes go out in the encoding field's charset, "UTF8" unless changed; an
					// unknown charset is logged and that string is dropped.
					os.write(cache.getBytes(encoding));
				} else {
					writer.write(cache);
				}
			}
			cache = str;
		}
		catch (UnsupportedEncodingException e) {
			Server.logError(e);
		}
		catch (IOException ioe) {
			Server.logError(ioe);
			if (writeError == null) {
				writeError = ioe;
			}
		}
	}

	private void append(String str, boolean htmlEncode) {
		if (htmlEncode){
			append(StringDT.HTMLEncode(str));
		}else{
			append(str);
		}
	}

	
	/* remove the end of the pending cache in order to append */ 
	private void removeLastChar() {
		if (cache != null) {
			int len = cache.length();
			if (len > 1) {
				// This drops the last two characters of the pending string, not one; a string of
				// length 0 or 1 becomes empty.
				cache = cache.substring(0, cache.length() - 2);
			} else{
				cache = "";
			}
		}
	}
	

	/**
	 * Start of the XML declaration
	 */
	public void startHeader(boolean fullHeader) {
		if(fullHeader)
			append(XML_HEADER);
		else
			append(XML_HEADER_SHORT);	
	}

	private static String XML_HEADER       = "<?xml version=\"1.0\"";
	private static String XML_HEADER_SHORT = "<?xml";
	private static String XML_DOCTYPE      = "<!DOCTYPE ";
	private static String XML_PUBLIC       = " PUBLIC ";
	private static String XML_SYSTEM       = " SYSTEM ";

	/**
	 * End of the XML declaration
	 */
	public void endHeader() throws LocalizedException {
		append("?");
	}

	/**
	* add an attribute for the current XMLState	
	*/
	public void addAttribute(String attrName, String attrValue) {	
		append(" ");
		append(attrName );

		// The value is wrapped in single quotes when it contains a double quote; a value holding
		// both kinds of quote is not escaped unless htmlEncode is set. A null value throws
		// NullPointerException.
		int quote = attrValue.indexOf('"');

		if (quote == -1){
			append("=\"");
		}else{
			append("='");
		}

		append(attrValue, htmlEncode);
		
		if (quote == -1){
			append("\"");
		}else{
			append("'");
		}
	}



	/** constants use for block layout (i.e. tabs and carriage returns) */
	private static List indentStrings;
		
	/** "tab(x)" is the string of spaces that corresponds to
	 *  x nested open tags.  So tab(0) = "" tab(1) = "  " etc.
	 */
	private static String tab(int level) {
		// Depths past the table reuse the widest indent. With a 104-space source and steps of 2
		// there are 53 entries, so tab(60) gives the same 104 spaces as tab(52).
		if (level < indentStrings.size())
			return (String)indentStrings.elementAt(level);
		else
			return (String)indentStrings.lastElement();
	}
	

	/**
	 * add a DTD header
	 */
	public int addDTDHeader(String rootLocalName,
			String rootNSPrefix, String publicID, String systemID) {
		// A null root name leaves a bare "<!DOCTYPE " open and returns 0; otherwise the
		// declaration is closed with ">" and -1 is returned.
		append("\n" + XML_DOCTYPE);			
		if(rootLocalName == null) 
			return 0;
		if (rootNSPrefix == null) {
			append(rootLocalName);
		} else {
			append(rootNSPrefix + ":" + rootLocalName);
		}
		
		if(publicID != null) 
			append(XML_PUBLIC + "\"" + publicID + "\"" + " " + "\"" + systemID + "\"" );
		else 
			append(XML_SYSTEM + "\"" + systemID + "\"");			
		startElementEnd();			
		return -1;
	}

	/**
	 * Start of a new xml element
	 */
	public void startElement(String key) {
		level++;
		// Skips the newline and indent when the parent's last content was body text, so mixed
		// content is not padded with whitespace.
		if (xmlStates.isEmpty() || !xmlStates.peek().isLastAddedBody()) {
		    append("\n");
            append(tab(level));
		}
		
		append("<");		
		append(key);

		if (!xmlStates.isEmpty()) {
            xmlStates.peek().addChild();
		}
	
		// XMLState objects are reused from a pool that endElement refills after reset(), so deep
		// or repeated trees don't allocate a new state per element.
		if (xmlStatePool.size() != 0) {
		    XMLState freeState = xmlStatePool.remove(xmlStatePool.size() - 1);
		    xmlStates.push(freeState);
		} else {
			XMLState newState = new XMLState();
			xmlStates.push(newState);
		}
	}

	/**
	 * End of a the start tag
	 */
	public void startElementEnd() {
		// Adds ">" only if the pending string doesn't already end with one, so calling it twice is
		// harmless. It inspects only the held-back piece, and an empty cache throws.
		if (cache != null && cache.charAt(cache.length() - 1) != '>'){
			append(">");	
		}
	}

	/**
	 * Finish off element
	 */
	public void endElement(String key) {
		// Calls must be balanced with startElement; an extra endElement throws
		// EmptyStackException.
		XMLState currentElement = xmlStates.pop();
		if (currentElement.isChildAdded()) {
			if (!currentElement.isLastAddedBody()) {
				append("\n");
				append(tab(level));
			}
			append("</");
			append(key);
			append(">");
		} else {
			if (currentElement.isBodyAdded()) {
				append("</");
				append(key);
				append(">");
			} else {
				// An element with no child and no body becomes self-closing; the trailing
				// characters of the pending start-tag piece are trimmed before "/>" is added.
				removeLastChar();
				append("/>");
			}
		}
		// Keeps level in step with startElement's increment, so indentation stays correct for the
		// siblings that follow.
		level--;     // happens no matter which leg you took
		xmlStatePool.add(currentElement.reset());
	}

	/**
	 * Any value in the idata tree that is should be added to the human readable
	 * xml output with the correct format treatment should go through here.
	 */
	public void addBody( Object bodyValue, NSField field ) throws IOException {
		 
		if (bodyValue instanceof XOPObject) {
			append(((XOPObject) bodyValue).getAsBase64EncodedString(), htmlEncode);
		} else {
			// A null body throws NullPointerException. XOP content is written as Base64 text.
			append(bodyValue.toString(), htmlEncode);			
		}
			
		// note that a body was added to the currentState
		if (!xmlStates.isEmpty()) {
			xmlStates.peek().addBody();
		}
	}
	
	/***************************************************************************
	 * Keeps track of things that happen inside an open tag
	 **************************************************************************/
	private class XMLState {
		/**
		 * Bit set of ADD_BODY and ADD_CHLD; an element can have both, and lastAddedBody records
		 * only which came last.
		 */
		private int     addWhat;
		private boolean lastAddedBody;

		public boolean isLastAddedBody() {
			return lastAddedBody;
		}
		public void addBody() {
			addWhat |= ADD_BODY;
			lastAddedBody = true;
		}

		public void addChild() {
			addWhat |= ADD_CHLD;
			lastAddedBody = false;
		}

        public boolean isBodyAdded() {
            return (addWhat & ADD_BODY) != 0;
        }
        
        public boolean isChildAdded() {
            return (addWhat & ADD_CHLD) != 0;
        }

		public XMLState reset() {
			addWhat = 0;
			lastAddedBody = false;
			return this;
		}
	}

	/**
	 * Add a namespace declaration attribute.
	 */
	public void addNamespace(String prefix, String uri) {
		String qName = (prefix != null && prefix.length() > 0)? "xmlns:" + prefix : "xmlns";
		addAttribute(qName, uri);
	}
	
	private Stack<XMLState> xmlStates = new Stack<XMLState>();
	private ArrayList<XMLState> xmlStatePool = new ArrayList<XMLState>(30);
	/**
	 * startElement increments before indenting, so the first element is at depth 0 and gets no
	 * indent.
	 */
	private int level = -1;  // initial tree depth.  First tag is depth 0

	static {
		String indent = "                                                                                                        ";
	    indentStrings = new List();
		for (int i = 0; i <= indent.length(); i += 2)
			indentStrings.addElement(indent.substring(0,i));
	}


	/**
	 * Get the string representation of the input document. 
	 */	
	public String getString() throws Exception{
		// When an output stream was configured getResult returns null, and this throws
		// NullPointerException.
		return getResult().toString();
	}

}
