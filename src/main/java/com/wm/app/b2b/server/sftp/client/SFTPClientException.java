package com.wm.app.b2b.server.sftp.client;

public class SFTPClientException extends Exception {
}
