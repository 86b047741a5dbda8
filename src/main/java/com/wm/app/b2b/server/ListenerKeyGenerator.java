package com.wm.app.b2b.server;

import com.zallador.net.IPAddressUtil;
import com.wm.net.email.EMailTLSType;

/**
 * Class to encapsulate logic for generating listener keys.
 * 
 */

public class ListenerKeyGenerator {
   
    /**
     * Return the key for the specified protocol listener.
     * 
     * @param protocol protocol we are generating a key for.
     * @param bindAddress may be null.
     * @param port port.
     * @return returns the key for the specified protocol listener.
     */
    public static String getHttpPortKey(
        final String protocol,
        final String bindAddress,
        final int port)
    {
        if (bindAddress != null)
            return protocol + "Listener@" + port + "@" + bindAddress;
        else
            return protocol + "Listener@" + port;
    }
    
    
    /**
     * Return the key for the specific FTP listener.
     * 
     * @param protocol FTP protocol.
     * @param bindAddress may be null.
     * @param port port.
     * @return returns the key for the specific FTP listener.
     */
    public static String getFtpPortKey(
        final String protocol,
        final String bindAddress,
        final int port)
    {
        return getHttpPortKey(protocol, bindAddress, port);
    }

    /**
     * Return the key for the specific file polling listener.
     * 
     * @param fileNameFilter - may be null or empty.
     * @param monitorDir - the monitored directory.
     * @return returns the key for the specific file polling listener.
     */    
    public static String getFilePollingPortKey(
        final String fileNameFilter,
        final String monitorDir)
    {
        // A null or empty filter gives a key with only the directory.
        if (fileNameFilter != null && fileNameFilter.length() > 0)
            return "FilePollingListener:" + monitorDir + "@" + fileNameFilter;
        else
            return "FilePollingListener:" + monitorDir;
    }

    
    /**
     * Returns the key for the specified email listener server type:<br/>
     * tls values take precedence over plain protocol.
     * 
     * @param serverType IMAP/POP3 protocol.
     * @param user username.
     * @param host host name.
     * @param serverPort port, or -1 if not set.
     * @param tlsSettings TLS setting, may be null.
     * 
     * @return returns the key for the specified email listener server type.
     */
    public static String getEmailPortKey(
        final String serverType,
        final String user,
        final String host,
        final int serverPort,
        final EMailTLSType tlsSettings)
    {
        String key;
        String type = serverType.toLowerCase();
        // Any TLS setting other than None adds an "s" to the type, e.g. "imap" becomes "imaps";
        // this is done before the port checks so those still match by prefix.
        if (tlsSettings != null && !tlsSettings.equals(EMailTLSType.None))
            type = type + "s";
        // The port is left out of the key when unset or when it is a standard port for the type
        // (143 or 993 for IMAP, 110 or 995 for POP3), so these keys match those with no port.
        if (serverPort == -1)
            key = "EmailListener:" + type + ":" + user + "@" + host;
        else if (type.startsWith("imap") && (serverPort != 143 && serverPort != 993))
            key = "EmailListener:" + type + ":" + user + "@" + IPAddressUtil.concatHostAndPortString(host, serverPort);
        else if (type.startsWith("pop3") && (serverPort != 110 && serverPort != 995))
            key = "EmailListener:" + type + ":" + user + "@" + IPAddressUtil.concatHostAndPortString(host, serverPort);
        else     // serverPort=143 or 993 for IMAP; serverPort=110 or 995 for POP3
            key = "EmailListener:" + type + ":" + user + "@" + host;
        
        return key;
    }
    
    /**
     * Return the key for the SOCKS listener.
     * 
     * @param port SOCKS port.
     * @return returns the key for the SOCKS listener.
     */
    public static String getSOCKListenerKey (
        final int port)
    {
        return "SOCKListener@" + port;
    }

}
