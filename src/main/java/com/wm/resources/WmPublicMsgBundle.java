package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message bundle for b2b private
 */
public class WmPublicMsgBundle extends ListResourceBundle {

    /*
     * ResourceBundle prefix: 9, 90 and 147
     */
    static final Object [][] contents = {
    	{ "9.1", "{0} was added to the list of trusted Certificate Authorities" },
        { "9.2", "Failed to establish connection to repository: {0}" }, // arg0: exception message
        { "9.3", "Error encountered handling certificate: {0}" }, // arg0: exception message
        { "9.4", "Repository error encountered during operation: {0}" }, // arg0: exception message
        { "9.5", "Map entry already exists for certificate issued to {0}" }, // arg0: name of cert
        { "9.6", "Error encountered loading certificate {0}: {1}" }, // arg0: name of cert; arg1: exception message
        { "9.7", "Unsupported certificate extensions encountered for certificate issued to {0}" }, // arg0: name of cert
        { "9.8", "Certificate issued to {0} has expired" }, // arg0: name of cert

        { "90.1", "--- START tracePipeline [{0}] ---" },
        { "90.2", "--- END tracePipeline ---" },
        { "90.3", "{0}" },
        { "90.4", "{0} -- {1}" },
        { "90.5", "{0} null" },
        { "90.6", "recursive IData reference key:\'{0}\'" },
        { "90.7", "{0} recursive IDataCodable reference key:\'{1}\'" },
        { "90.8", "{0}" }, // arg0: exception message

        { "147.1", "Successfully executed command {0}." },
        { "147.2", "Successfully logged in." },
        { "147.3", "Successfully logged out." },
        { "147.6", "Error while closing sftp session: Details: {0}" },
        { "147.7", "Error in sftp session sweeper thread. Details: {0}" },
        { "147.8", "SFTP session expired: {0}" },
    };

    /**
     * Keys use prefixes 9, 90 and 147. The 147 range has no 147.4 or 147.5, so asking for those
     * keys throws MissingResourceException. 90.3 and 90.8 are both bare "{0}" patterns. In 90.6
     * and 90.7, the \' escape yields a plain single quote in the Java string. That quote is then a
     * quoting character for MessageFormat, so a formatted result may drop it.
     */
    @Override
    protected Object [][] getContents() {
        return contents;
    }
}
