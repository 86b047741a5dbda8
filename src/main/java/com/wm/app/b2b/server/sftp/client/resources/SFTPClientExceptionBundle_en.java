package com.wm.app.b2b.server.sftp.client.resources;

/**
 * The English bundle for the SFTP Client exceptions.
 */
public class SFTPClientExceptionBundle_en extends SFTPClientExceptionBundle {
}
