package com.wm.app.b2b.server;

import com.wm.net.HttpOutputStream;

import java.io.IOException;

/**
*  This interface defines methods used to send data to the client from the server.
*/
public interface IBuffer {
	
	/*
	 * Returns the length of the contents
	 */
	public int getContentLength();

	/*
	 * Flushes the buffer
	 */
	
	public void flush(boolean closeAllowed) throws IOException;
	
	/*
	 * Gets the Outputstream used to send data to the client
	 */
	public HttpOutputStream getOutputStream() throws IOException;
	
	
}
