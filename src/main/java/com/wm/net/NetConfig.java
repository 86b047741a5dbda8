package com.wm.net;

/**
 * Settings of the network classes, read from system properties.
 * <p>
 * watt.net.bufferSize: the size of the buffers used to copy streams (default 4096 bytes).
 */
public class NetConfig {

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	private NetConfig() {
	}

	/** The size, in bytes, of the buffers used to copy stream data. */
	public static int getDefaultBufferSize() {
		Integer size = Integer.getInteger("watt.net.bufferSize");
		return (size == null || size.intValue() <= 0) ? DEFAULT_BUFFER_SIZE : size.intValue();
	}
}
