package com.wm.app.b2b.server.sftp.client;

import java.io.File;

/**
 * Constants of the SFTP client configuration.
 */
public interface SFTPClientConstants {

    /**
     * The platform separator, so paths built with it match the local file system.
     */
    String FILE_SEPARATOR = File.separator;

    String SERVER_ALIASES_FILE = "sftpServerAliases.cnf";
    String USER_ALIASES_FILE = "sftpUserAliases.cnf";

    String AUTH_TYPE_PASSWORD = "password";
    String AUTH_TYPE_PUBLIC_KEY = "publicKey";
}
