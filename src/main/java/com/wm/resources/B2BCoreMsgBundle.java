package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the web services core: SOAP processing and WS-Security (facility 88) and the
 * certificate mapping checks (facility 9). ResourceBundle.getBundle loads it under the base name
 * com.wm.resources.B2BCoreMsgBundle. Keys have the form facility.number; text in braces such as
 * {0} is a MessageFormat placeholder filled in by the caller.
 */
public class B2BCoreMsgBundle extends ListResourceBundle {

    /**
     * Keys must be unique, and no key or text may be null. MessageFormat treats a single quote as
     * quoting, so a text with one would lose it; none here has one. "88.998" passes the caller's
     * text through unchanged.
     */
    static final Object[][] contents = {
        // certificate mapping
        { "9.14", "The certificate is already mapped to user {0} for this usage." },
        { "9.15", "The certificate is already mapped to another user, {0}." },

        // SOAP processing
        { "88.1", "SOAP fault: {0}" },
        { "88.22", "Response does not match the output signature. Response: {0} Validation result: {1}" },
        { "88.24", "Encoding SOAP envelope from {0}: {1}" },
        { "88.25", "Encoded SOAP envelope: {0}" },
        { "88.26", "Decoding {0}: {1}" },
        { "88.27", "Decoded document: {0}" },
        { "88.38", "Unable to process the response of web service descriptor {0}. SOAP envelope: {1}" },
        { "88.39", "Unable to process the response of web service descriptor {0}." },

        // WS-Security
        { "88.100", "Unable to convert the SOAP message into a DOM document." },
        { "88.101", "Unable to convert the DOM document into a SOAP message." },
        { "88.102", "The DOM document to convert into a SOAP message is null." },
        { "88.103", "The password type {0} of the UsernameToken is not supported." },
        { "88.104", "Authentication failed for user {0}." },
        { "88.105", "Access denied for user {0}." },
        { "88.112", "Unable to add the partner certificate to the keystore." },
        { "88.113", "The partner certificate for encryption could not be found." },
        { "88.114", "The certificate chain is not valid or not trusted." },
        { "88.116", "The user of the inbound request can only be read while the inbound message is processed." },
        { "88.119", "Unable to validate the certificate path." },
        { "88.120", "The partner certificate for encryption could not be resolved." },
        { "88.201", "The requested alias does not match the private key alias used for signing." },
        { "88.202", "The keystore for the signing key could not be resolved." },
        { "88.203", "The keystore for signing could not be resolved." },
        { "88.206", "The keystore for encryption could not be resolved." },
        { "88.207", "The keystore for decryption could not be resolved." },
        { "88.208", "No certificate was found for encryption or decryption." },
        { "88.209", "No certificate was found to verify the signature." },
        { "88.210", "Unable to read the certificate used to verify the signature." },
        { "88.212", "A keystore held in a hardware security module cannot be used for this operation." },
        { "88.998", "{0}" },
        { "88.9321", "MTOM optimization is only supported for content encoded in canonical form." },
        { "88.9443", "The SOAP message lacks required headers: {0}" },
        { "88.9998", "Exception --> {0}" },
    };

    /**
     * Returns the array itself; ListResourceBundle builds its key lookup from it on first use.
     */
    @Override
    protected Object[][] getContents() {
        return contents;
    }
}
