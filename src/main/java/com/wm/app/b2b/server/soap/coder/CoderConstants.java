/*
 * Shared string constants for the SOAP coders: XML markup fragments, the resource bundle class
 * used for coder error messages, a temporary wrapper element name and the coder display names.
 * Classes that implement this interface can use the constants without qualifying them.
 */
package com.wm.app.b2b.server.soap.coder;

import java.util.Arrays;
import java.util.List;

import org.apache.axiom.om.OMNode;

/**
 * Common constants for the soap coder and its handlers
 *
 */

public interface CoderConstants {
    /**
     * Includes a leading space before the angle bracket, unlike LESS_THAN_ENDTAG.
     */
    public static final String LESS_THAN = " <";
    public static final String NEWLINE_AND_LESS_THAN_ENDTAG = "\n</";
    public static final String LESS_THAN_ENDTAG = "</";
    public static final String GREATER_THAN = ">";
    public static final String GREATER_THAN_AND_NEW_LINE = ">\n";
    public static final String COLON = ":";
    public static final String EXPLICIT_NAMESPACE_DECL_PREFIX = "xmlns:";
    public static final String XSI = "xsi";
    public static final String EQUALS_QUOTE = "=\"";
    public static final String QUOTE = "\"";
    public static final String WHITE_SPACE = " ";
    public static final String SOAP_CODER_RUNTIME_EXCEPTION_BUNDLE_CLASS = "com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle";
    public static final String ATTR_PRIFIX = "@";
    /**
     * Local name for a throwaway wrapper element, used when a record has no usable name of its
     * own.
     */
    public static final String WRAPPER_ROOT_NAME = "__T_E_M_P__W_R_A_P_P_E_R__E_L_E_M_E_N_T__";
    /**
     * Indexed by STYLE_USE.ordinal() in error messages, so its order must match the enum:
     * document_literal has ordinal 1, which gives "Document/Literal".
     */
    public static final String[] SOAP_CODER_NAMES = {"RPC/Encoded","Document/Literal","RPC/Literal"};
    /**
     * Arrays.asList returns a fixed-size list, so add or remove on this shared empty list throws
     * UnsupportedOperationException.
     */
    public static final List<OMNode> EMPTY_OMNODE_LIST = Arrays.asList(new OMNode[0]);

    /**
     * Declaration order sets the ordinals that index SOAP_CODER_NAMES; reordering constants
     * changes the names shown in errors.
     */
    public enum STYLE_USE {rpc_encoded,document_literal,rpc_literal}
}
