/*
 * Maps SFTP client error codes to English message patterns. Each code constant is the decimal
 * string form of a number and serves as a key in the contents table. Each message has {0} and {1}
 * placeholders for arguments such as an alias name, a file location or failure details.
 * getContents hands that table to the B2BListResourceBundle base class. getProdComponent and
 * getFacility return fixed values that go with these codes.
 */
package com.wm.app.b2b.server.sftp.client.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The resource bundle containing all error messages for the SFTP client.
 */
public class SFTPClientExceptionBundle extends B2BListResourceBundle {
    
    //Error messages

    public static final String ERROR_SERVER_ALIAS_ALREADY_EXISTS = String.valueOf(9001);
    public static final String ERROR_SERVER_ALIAS_DOES_NOT_EXIST = String.valueOf(9002);
    public static final String ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT = String.valueOf(9003);
    public static final String ERROR_PRIVATE_KEY_FILE_NOT_FOUND = String.valueOf(9004);
    public static final String ERROR_PRIVATE_KEY_ALREADY_EXISTS = String.valueOf(9005);
    public static final String ERROR_USER_ALIAS_DOES_NOT_EXIST = String.valueOf(9006);
    public static final String ERROR_USER_ALIAS_ALREADY_EXISTS = String.valueOf(9007);
    public static final String ERROR_CANNOT_READ_PUBLIC_KEY_FILE = String.valueOf(9008);
    public static final String ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE = String.valueOf(9009);
    /**
     * Its message takes two arguments: the server that was contacted and the details of the
     * failure.
     */
    public static final String ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER = String.valueOf(9010);
    /**
     * Its message takes the user alias under test as {0} and the failure details as {1}.
     */
    public static final String ERROR_TEST_CONN_FAILED = String.valueOf(9011);
    /**
     * Its message takes two arguments: the server alias being deleted and the user aliases that
     * still refer to it.
     */
    public static final String ERROR_SERVER_ALIAS_IN_USE = String.valueOf(9012);
    /**
     * Its message takes the tenant identifier as {0} and the failure details as {1}.
     */
    public static final String ERROR_CREATE_TENANT = String.valueOf(9013);
    /**
     * This differs from ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT because its message has no
     * placeholder, since it names no file location.
     */
    public static final String ERROR_UNKNOWN_PUBLIC_KEY_FORMAT = String.valueOf(9014);
    
    //Facility and the Product Component code
    public String getProdComponent(){
        // This fixed value and the one from getFacility are returned unchanged on every call.
        return "S";
    }
    
    public int getFacility(){
        return 147;
    }
    
    /**
     * Return all the messages that make up the SFTP client Resource Bundle.
     * @return Object[][] containing the error number and the localized format
     */
    public Object[][] getContents() {
        // Returns the shared static table itself, not a copy, so every lookup through any instance
        // reads the same entries.
        return contents;
    }

    /**
     * An Object[][] containing error numbers and localized formats.
     */
    static final Object[][] contents = {
        {ERROR_SERVER_ALIAS_ALREADY_EXISTS,"SFTP server alias {0} already exists."},        
        {ERROR_SERVER_ALIAS_DOES_NOT_EXIST, "SFTP server alias {0} does not exist."},        
        {ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT,"Cannot retrieve the host key from location {0}. Details: Corrupt or unknown public key file format."},        
        {ERROR_UNKNOWN_PUBLIC_KEY_FORMAT,"Cannot retrieve the host public key. Details: Corrupt or unknown public key format."},
        {ERROR_CANNOT_READ_PUBLIC_KEY_FILE,"Cannot read host key from location {0}."},        
        {ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE,"Cannot write the public key to file {0}."},        
        {ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER,"Cannot get host key from server {0}. Details: {1}"},        
        {ERROR_PRIVATE_KEY_FILE_NOT_FOUND,"Cannot find the private key file {0}."},        
        {ERROR_PRIVATE_KEY_ALREADY_EXISTS,"Private key file {0} already exists in Integration Server."},        
        {ERROR_USER_ALIAS_DOES_NOT_EXIST,"SFTP user alias {0} does not exist."},        
        {ERROR_USER_ALIAS_ALREADY_EXISTS,"SFTP user alias {0} already exists."},        
        {ERROR_TEST_CONN_FAILED,"Test of SFTP user alias {0} failed. Details: {1}"},        
        {ERROR_SERVER_ALIAS_IN_USE,"Cannot delete SFTP server alias {0} because the following SFTP user alias(es) are using it :  {1}."},        
        {ERROR_CREATE_TENANT, "Error in initilizing tenant {0}. Details: {1}"},
    };
}
