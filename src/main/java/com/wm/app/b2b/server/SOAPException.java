package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.xml.token.EntityTable;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Stack;

/**
 * Service exception that carries a complete SOAP fault envelope (SOAP 1.1 or SOAP 1.2).
 */

public class SOAPException extends ServiceException implements SOAPConstants {
	String faultString;
	String faultMessage;
	String protocol;

    public static final String PREFIX_XMLNS_SOAP_ENV = "SOAP-ENV:";

    /**
     * Useful constants for faultcode of a SOAP envelope.
     */
    public static final String FAULT_VERSION_MISMATCH = "VersionMismatch";
    public static final String FAULT_MUST_UNDERSTAND  = "MustUnderstand";
    public static final String FAULT_CLIENT           = "Client";
    public static final String FAULT_SERVER           = "Server";
    //SOAP 1.2 fault values
    public static final String FAULT_SENDER 		  = "Sender";
    public static final String FAULT_RECEIVER 		  = "Receiver";

    // SOAP 1.1 fault envelope
    private static final String faultFormat =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	    "<SOAP-ENV:Envelope \n" +
	    "    xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
	    "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
	    "    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
	    "  <SOAP-ENV:Body>\n" +
	    "   <SOAP-ENV:Fault>\n" +
	    "    <faultcode>{0}</faultcode>\n" +
	    "    <faultstring>{1}</faultstring>\n" +
	    "    <faultactor>{2}</faultactor>\n" +
	    "{3}{4}" +
	    "   </SOAP-ENV:Fault>\n" +
	    "  </SOAP-ENV:Body>\n" +
	    "</SOAP-ENV:Envelope>\n";

    // SOAP 1.2 fault envelope; {5} is the language of the reason text
    private static final String soap12faultFormat =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	    "<SOAP-ENV:Envelope \n" +
	    "    xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\"\n" +
	    "    xmlns:SOAP-ENC=\"http://www.w3.org/2003/05/soap-encoding\"\n" +
	    "    xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"\n" +
	    "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
	    "    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
	    "  <SOAP-ENV:Body>\n" +
	    "   <SOAP-ENV:Fault>\n" +
	    "    <SOAP-ENV:Code><SOAP-ENV:Value>{0}</SOAP-ENV:Value></SOAP-ENV:Code>\n" +
	    "    <SOAP-ENV:Reason>\n" +
	    "    <SOAP-ENV:Text xml:lang=\"{5}\">{1}</SOAP-ENV:Text>\n" +
	    "    </SOAP-ENV:Reason>\n" +
	    "    <SOAP-ENV:Role>{2}</SOAP-ENV:Role>\n" +
	    "{3}{4}" +
	    "   </SOAP-ENV:Fault>\n" +
	    "  </SOAP-ENV:Body>\n" +
	    "</SOAP-ENV:Envelope>\n";

	/**
	 * Get the faultstring
	 *
	 * @return  the faultstring
	 */
	public String toString() {
		// toString returns the fault string, not the envelope. getMessage returns the full
		// envelope XML.
		return faultString;
	}

	/**
	 * Get the faultraw
	 *
	 * @return  the faultraw
	 */
	public String getMessage() {
		return faultMessage;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

    /**
	 * The SOAP 1.1 fault template.
     * <p>
     * formats: {0} fault code, {1} fault string, {2} fault actor, {3}
     * fault details, the rest (4 and up) are for your own substitution
     * use.
	 */
    private static String getFaultFormat() {
        return faultFormat;
    }

    private static final String webm_detailExceptionFormat =
            "        <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":exception>\n" +
            "            <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":className>{0}</" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":className>\n" +
            "            <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":message xml:lang=\"{1}\">{2}</" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":message>\n" +
            "{3}" +
            "        </" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":exception>\n" ;
    private static final String webm_detailEntryFormat =
            "        <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":detailEntry" + " xmlns:" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + "=\"" + SoapConstants.WEBM_SOAP_NS + "\""  + " xmlns:xml =\"" + "http://www.w3.org/XML/1998/namespace" + "\""+ ">\n" +
            "            <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":message xml:lang=\"{0}\">{1}</" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":message>\n" +
            "        </" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":detailEntry>\n" ;
    private static final String webm_detailEntryWithWrapperFormat =
            "<WRAPPER xmlns:" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + "=\"" + SoapConstants.WEBM_SOAP_NS + "\""  + " xmlns:xml =\"" + "http://www.w3.org/XML/1998/namespace" + "\">{0}</WRAPPER>" ;

    /**
     * subs must have at least three entries, and the third one is replaced in the caller's array
     * when it is null.
     */
    public static String webm_detailException(Object[] subs) {
        // A null message would otherwise be rendered by MessageFormat as the text "null".
        if (subs[2] == null) {
                subs[2] = "";
            }
        return MessageFormat.format(webm_detailExceptionFormat, subs);
    }

    public static String webm_detailEntry(String detailMessage) {
        // The message is XML-escaped, and the language comes from the current invocation's
        // context, so a current InvokeState must exist.
        return MessageFormat.format(webm_detailEntryFormat, InvokeState.getCurrentState().getIContext().getRfc3066(), EntityTable.getXmlString(detailMessage,false));
    }
    public static String webm_detailEntryWithWrapper(String detailMessage) {
        // detailMessage is inserted without escaping. The WRAPPER element declares the vendor and
        // xml prefixes so that the fragment can be parsed on its own.
        return MessageFormat.format(webm_detailEntryWithWrapperFormat, detailMessage);
    }
    /**
     *
     * @param  faultCode  This per "fault/faultcode" spec in SOAP 1.1, using "
     *                    prefix-substituted" fault element/code (string).
     * @param  faultString    This per "fault/faultstring" spec in SOAP 1.1,
     *                        using localized faultString (string).
     * @param  faultActor This per "fault/faultactor" spec in SOAP 1.1, using
     *                    SOAP Actor to represent fault etc. (string).
     * @param  faultDetail
     * @param  qualifyFaultCodeVal If true, the given faultCode is prefixed with "SOAP-ENV:".
     */
	public SOAPException(String faultCode, String faultString, 
						 String faultActor, String faultDetail,
						 boolean qualifyFaultCodeVal) {
        // The message key passed to the superclass is fixed. The caller's faultString is held only
        // in this class's field.
        super(SOAPExceptionBundle.class, SOAPExceptionBundle.CLIENT_EXCEPTION, "");

        this.faultString     = faultString;
		// A null detail is treated like an empty one, and in both cases no detail element is
		// emitted at all.
		if (faultDetail == null) {
            faultDetail = "";
        }
		else if ( ! faultDetail.equals("") ) {
            faultDetail = "    <detail>" + faultDetail + "</detail>\n";
        }

		if(qualifyFaultCodeVal) {
			faultCode = PREFIX_XMLNS_SOAP_ENV + faultCode;
		}

        // Slot {4} is filled with an empty string, so the custom-substitution slot of the SOAP 1.1
        // template renders as nothing in this constructor.
        Object s[]           = { faultCode, faultString, faultActor, faultDetail, "" };
		this.faultMessage = MessageFormat.format(getFaultFormat(), s);
		// The format runs before this filter, so control characters below 0x20 (other than tab, LF
		// and CR) that came in through the code, string, actor or detail are also dropped.
		this.faultMessage = removeBadXml10Chars(this.faultMessage);
		JournalLogger.log(1, 88, 1, faultString);
    }
    /**
     *
     * @param  faultCode  This per "fault/faultcode" spec in SOAP 1.1, using "
     *                    prefix-substituted" fault element/code (string).
     * @param  faultString    This per "fault/faultstring" spec in SOAP 1.1,
     *                        using localized faultString (string).
     * @param  faultActor This per "fault/faultactor" spec in SOAP 1.1, using
     *                    SOAP Actor to represent fault etc. (string).
     * @param  faultDetail
     * @param  protocol This to distinguish SOAP 1.1 and SOAP 1.2 format.
     * @param  qualifyFaultCodeVal If true, the given faultCode is prefixed with "SOAP-ENV:".
     */
    public SOAPException(String faultCode, String faultString, 
						 String faultActor, String faultDetail, 
						 String protocol, boolean qualifyFaultCodeVal) {
        super(SOAPExceptionBundle.class, SOAPExceptionBundle.CLIENT_EXCEPTION, "");

        this.protocol = protocol;
        this.faultString     = faultString;
		if (faultDetail == null) {
            faultDetail = "";
        }
		else if ( ! faultDetail.equals("") ) {
			if("SOAP 1.2 Protocol".equals(protocol)){
				faultDetail = "    <SOAP-ENV:Detail>" + faultDetail + "</SOAP-ENV:Detail>\n";
			}
			else{
				faultDetail = "    <detail>" + faultDetail + "</detail>\n";
			}
        }

		if (qualifyFaultCodeVal) {
			faultCode = PREFIX_XMLNS_SOAP_ENV + faultCode;
		}
			
        // The detail is wrapped in the detail element of the protocol whose template is chosen
        // below. The sixth entry fills {5}, the xml:lang of the SOAP 1.2 Reason text.
        InvokeState state = InvokeState.getCurrentState();
        Object s[]           = { faultCode, faultString, faultActor, faultDetail, "",
                                 state != null ? state.getIContext().getRfc3066() : "" };

        //Fault response for 1.2 version of SOAP
        if("SOAP 1.2 Protocol".equals(protocol)){
			this.faultMessage = MessageFormat.format(soap12faultFormat, s);
        }
        else {
			this.faultMessage = MessageFormat.format(getFaultFormat(), s);
		}
		this.faultMessage = removeBadXml10Chars(this.faultMessage);
		JournalLogger.log(1, 88, 1, faultString);
    }

    public SOAPException(String faultcode, String faultstring, 
						 String faultactor, String faultdetail, 
						 Object[] subs, Throwable e, IData other) {
               this(faultcode, faultstring, faultactor, faultdetail, subs, e, other, true,MessageFactory.defaultSOAPProtocol);
    }

    public SOAPException(String faultcode, String faultstring, 
						 String faultactor, String faultdetail, Object[] subs, 
						 Throwable e, IData other, boolean logmsg) {
               this(faultcode, faultstring, faultactor, faultdetail, subs, e, other, logmsg,MessageFactory.defaultSOAPProtocol);
    }

    public SOAPException(String faultcode, String faultstring,
						 String faultactor, String faultdetail, Object[] subs,
						 Throwable e, IData other, boolean logmsg, String protocol) {
        super(SOAPExceptionBundle.class, faultstring, "", e, subs);

		// A null or blank protocol falls back to the factory default. From here on protocol is
		// dereferenced with equals(), so this step must stay before those calls.
		if(protocol == null || protocol.trim().equals("")) {
            protocol = MessageFactory.defaultSOAPProtocol;
        }

		InvokeState state = InvokeState.getCurrentState();
		iContext ic = state.getIContext();
		StringBuffer webm_detail = new StringBuffer();
        if (other != null) {
            // validation error(s), unable to understand error
            IDataCursor idc = other.getCursor();
            // Within each key, first() positions the cursor and next(key) appends every later value
            // under the same key. Values are cast to String, so a non-String value
            // throws ClassCastException.
            if (idc.first("validationError")) {
                    // add details of first validation error to webMdetails.
                    webm_detail.append((String)idc.getValue());

                    //get the rest of the errors
                    while (idc.next("validationError")) {
                            webm_detail.append((String)idc.getValue());
                    }
            }

            if (idc.first("unableToUnderstand")) {
                    webm_detail.append((String)idc.getValue());
                    while (idc.next("unableToUnderstand")) {
                            webm_detail.append((String)idc.getValue());
                    }
            }
        }
			
		// The returned text can be empty, depending on the watt.server.http.returnException
		// property. An empty result suppresses the whole vendor detail element below.
		String webm_string = getWebMDetails(e, webm_detail);
		

		if (faultdetail == null) {
            faultdetail = "";
        }
		else if ( ! faultdetail.equals("") ) {
			if(protocol.equals("SOAP 1.2 Protocol")){
				faultdetail = "    <SOAP-ENV:Detail>" + faultdetail + "</SOAP-ENV:Detail>\n";
			}
			else{
				faultdetail = "    <detail>" + faultdetail + "</detail>\n";
			}
        }

        // The vendor detail gets its own detail element, which binds the vendor prefix to its
        // namespace. The caller's faultdetail is kept as a separate element in slot {3}.
        if (! webm_string.equals("")) {
				StringBuffer sb = new StringBuffer();
				if(protocol.equals("SOAP 1.2 Protocol")){
					sb.append("    <SOAP-ENV:Detail xmlns:");
				}
				else{
					sb.append("    <detail xmlns:");
				}
				sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
				sb.append("=\"");
				sb.append(SoapConstants.WEBM_SOAP_NS);
				sb.append("\">\n");
				sb.append(webm_string);
				if(protocol.equals("SOAP 1.2 Protocol")){
					sb.append("    </SOAP-ENV:Detail>\n");
				}
				else{
					sb.append("    </detail>\n");
				}
            	webm_string = sb.toString();
        }

            // localize the text message
            faultString = getLocalizedMessage(ic.getJavaLocale(true));
        
			// SOAP 1.2 renamed the fault codes, so Client maps to Sender and Server to Receiver.
			// Any other code passes through unchanged.
			if(protocol.equals("SOAP 1.2 Protocol")){
				if(FAULT_CLIENT.equals(faultcode))
					faultcode = SOAPException.FAULT_SENDER;
				if(FAULT_SERVER.equals(faultcode))
					faultcode = SOAPException.FAULT_RECEIVER;
			}
            // Unlike the string constructors, this one always qualifies the code with the SOAP-ENV
            // prefix.
            faultcode = PREFIX_XMLNS_SOAP_ENV + faultcode;
			// The reason and actor are escaped here, but faultdetail and webm_string are inserted
			// into the envelope raw. Those two must already be well-formed XML.
			String faultReason = EntityTable.getXmlString(faultString, false);
			faultactor = EntityTable.getXmlString(faultactor,false);
        
			// The sixth entry fills {5}, the xml:lang of the SOAP 1.2 Reason text. The 1.1
			// template ignores it.
			Object s[] = { faultcode, faultReason, faultactor, faultdetail, webm_string, ic.getRfc3066() };
	
				//Fault response for 1.2 version of SOAP
			if("SOAP 1.2 Protocol".equals(protocol)) {
				this.faultMessage = MessageFormat.format(soap12faultFormat, s);
			}
			else {
				// This constructor does not apply removeBadXml10Chars, unlike the two string-based
				// constructors.
				this.faultMessage = MessageFormat.format(getFaultFormat(), s);
			}

        // Logging is optional here, while the other constructors always write a journal entry.
        if (logmsg == true)
		    JournalLogger.logError(1, 88, faultString);
    }

    // Builds the webMethods-specific fault detail (service call stack and exception info)
    public static String getWebMDetails(Throwable e, StringBuffer webm_detail) {
        if (webm_detail == null) {
			webm_detail = new StringBuffer();
        }

		InvokeState state = InvokeState.getCurrentState();
		iContext ic = state.getIContext();
		
		boolean isDeveloper = false;
		// This null check comes after state was already dereferenced above, so a null state has
		// failed before reaching it.
		if (state != null) {
			User u = state.getUser();
			if (u != null)
                isDeveloper = u.hasMember(UserManager.getGroup("Developers")) || u.hasMember(UserManager.getGroup("Administrators"));
		}

        // The service call stack is exposed only to members of the Developers or Administrators
        // groups.
        if (isDeveloper) {
			Stack ei = InvokeState.getCurrentState().getCallStack();
			if (ei != null) {
				String flowStack = "";					
				Enumeration enumvar = ei.elements();
				int i = 0;
				while (enumvar.hasMoreElements()) {
					NSService ns = (NSService) enumvar.nextElement();
					NSName nsname = ns.getNSName();
					String fullName = nsname.getFullName();
					String svctype = ns.getServiceType().getType();
							
					StringBuffer sb = new StringBuffer();
					sb.append("\n            <");
					sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
					sb.append(":");
					sb.append(svctype);
					sb.append(">");
					sb.append(fullName);
					sb.append("</");
					sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
					sb.append(":");
					sb.append(svctype);
					sb.append(">\n");
					// Each entry is prepended, so the output lists the stack in reverse of the
					// Stack's enumeration order. For an enumeration A, B, C the output is C, B, A.
					flowStack = sb.toString() + flowStack;
					i++;
				}

				// When the call stack is empty, no serviceStackTrace element is written.
				if (i > 0) {
					webm_detail.append("        <");
					webm_detail.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
					webm_detail.append(":serviceStackTrace>");						
					webm_detail.append(flowStack);
					webm_detail.append("        </");
					webm_detail.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
					webm_detail.append(":serviceStackTrace>\n");
				}
			}
        }

		if (e != null) {
			String className = e.getClass().getName();
			String xmlLang = state.getIContext().getRfc3066();
			String message;
			if (e instanceof LocalizedException)
			    message = ((LocalizedException) e).getLocalizedMessage(ic.getJavaLocale(true));
			else
			    message = e.getLocalizedMessage();
			if (message == null)
			    message = "";							
			message = EntityTable.getXmlString(message,false);

			String stacktrace = "";
			// Java stack traces go only to developers and administrators. The trace is escaped
			// before it is embedded.
			if (isDeveloper) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				PrintStream p = new PrintStream(b);
				e.printStackTrace(p);
				String javastack = EntityTable.getXmlString(b.toString(),false) ;
				stacktrace = "            <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":stackTrace xml:lang=\"" + xmlLang + "\">" + javastack + "</" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":stackTrace>\n";
			}
			// The four values fill {0} class name, {1} xml:lang, {2} escaped message and {3} the
			// optional stackTrace element.
			webm_detail.append(webm_detailException(new Object[]{className, xmlLang, message, stacktrace}));
		}
        return handleWebMDetailMsg(state, webm_detail);
    }
    
    private static String handleWebMDetailMsg(InvokeState state, StringBuffer webm_detail) {
		//webM-specific processing of details		
        String webm_string = "";

		// Checking system property.  Default is "true".
		String returnException = System.getProperty("watt.server.http.returnException", "true");

        // If "true", then always return the detail graph; if "webMethods", then return it only
        // if the user-agent is "webMethods" or webM's user-agent string; otherwise never return it.
        if (returnException.equals("true")) {
                webm_string = webm_detail.toString();
        } 
        else if (returnException.equals("webMethods")) {
            String agent = state.getUserAgent();
            // state.getUserAgent() is dereferenced directly, so a null agent throws in this mode.
            if (agent.equals("webMethods") || agent.equals(System.getProperty("watt.net.userAgent"))) {
                // Webmethods.. lets return some detail
                webm_string = webm_detail.toString();
            } 
            else {
                webm_string = "";
            }
        } 
        else { // do not return exception info
			webm_string = "";
    	} 
        return webm_string;
    }
	
	/**
     * Remove control characters not allowed in XML 1.0 (everything below
	 * 0x20 except tab, line feed and carriage return).
	 */
	private String removeBadXml10Chars(String s){
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); i++){
			char ch = s.charAt(i);
			// Only C0 controls are removed. Characters at 0x20 and above are kept, including lone
			// surrogates and U+FFFE/U+FFFF.
			if((ch >= 0x0020) || (ch == 0x0009) || (ch == 0x000A) || (ch == 0x000D))
				sb.append(ch);
		}
		return sb.toString();
	}
}
