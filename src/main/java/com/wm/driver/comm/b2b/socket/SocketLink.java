package com.wm.driver.comm.b2b.socket;

import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.IMessage;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.comm.LinkParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * A WmLink over a TCP socket. Each message is sent as its IData (WmMessage.getIData) in the
 * binary IData coding, preceded by its length as four bytes.
 */
public class SocketLink implements WmLink {

	/** The largest message accepted, in bytes. */
	private static final int MAX_MESSAGE = 256 * 1024 * 1024;

	/**
	 * Created by createCoders, which each constructor calls last; a subclass may override it to
	 * use other coders.
	 */
	protected IDataBinCoder inBinCoder;
	protected IDataBinCoder outBinCoder;

	private final LinkParameters params;
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final String id;
	private volatile boolean valid = true;
	private volatile ILinkListener listener;

	/** Connects to the host and port of the parameters. */
	public SocketLink(LinkParameters lp) throws CommException {
		this(lp, 0);
	}

	/**
	 * Connects to the host and port of the parameters.
	 *
	 * @param timeout milliseconds to wait for the connection, 0 for no limit
	 */
	public SocketLink(LinkParameters lp, int timeout) throws CommException {
		this(connect(lp, timeout), lp);
	}

	/** A link over a socket that is already connected. */
	public SocketLink(Socket s, LinkParameters lp) throws CommException {
		this.params = lp;
		this.socket = s;
		try {
			this.in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			this.out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		} catch (IOException e) {
			throw new CommException(e);
		}
		this.id = "socket:" + s.getInetAddress().getHostAddress() + ":" + s.getPort() + ":" + s.getLocalPort();
		createCoders();
	}

	private static Socket connect(LinkParameters lp, int timeout) throws CommException {
		if (lp == null) {
			throw new CommException("No link parameters");
		}
		Socket s = new Socket();
		try {
			// A negative timeout becomes 0, which Socket.connect takes as no limit.
			s.connect(new InetSocketAddress(lp.getHost(), lp.getPort()), Math.max(timeout, 0));
			return s;
		} catch (IOException e) {
			try {
				// Closing the unconnected socket means a failed connect leaves no open descriptor.
				s.close();
			} catch (IOException ignore) {
			}
			throw new CommException("Cannot connect to " + lp + ": " + e.getMessage(), e);
		}
	}

	/** Makes the coders of incoming and outgoing messages. */
	protected void createCoders() {
		inBinCoder = new IDataBinCoder();
		outBinCoder = new IDataBinCoder();
	}

	public void send(WmMessage msg) throws CommException {
		if (!valid) {
			throw new CommException("Link " + id + " is closed");
		}
		try {
			// Encoded outside the lock, so only the write itself is serialised.
			byte[] bytes = outBinCoder.encodeToBytes(msg.getIData());
			synchronized (out) {
				// Length and bytes are written under one lock, so messages from two threads never
				// interleave.
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
			}
		} catch (IOException e) {
			down();
			throw new CommException(e);
		}
	}

	public void send(String uuid, String cmd, Properties prop, IData data) throws CommException {
		send(WmMessage.createMessage(uuid, cmd, null, data, WmMessage.TYPE_ONEWAY, prop));
	}

	public IMessage receive(boolean poll) throws CommException {
		if (!valid) {
			throw new CommException("Link " + id + " is closed");
		}
		try {
			synchronized (in) {
				// A poll returns null only when nothing is buffered or readable now. Once a length
				// is read, the whole message is awaited.
				if (poll && in.available() == 0) {
					return null;
				}
				int len = in.readInt();
				// Bounds the buffer allocated from the length the peer sends; a negative or larger
				// length fails the read.
				if (len < 0 || len > MAX_MESSAGE) {
					throw new IOException("Invalid message length " + len);
				}
				byte[] bytes = new byte[len];
				in.readFully(bytes);
				return WmMessage.createMessage(inBinCoder.decodeFromBytes(bytes));
			}
		} catch (EOFException e) {
			down();
			throw new CommException("Link " + id + " closed by the peer", e);
		} catch (IOException e) {
			// Other read errors leave the link valid unless the socket is closed. The listener
			// hears of the error first.
			CommException ce = new CommException(e);
			ILinkListener l = listener;
			if (l != null && valid) {
				l.linkError(ce);
			}
			if (socket.isClosed()) {
				down();
			}
			throw ce;
		}
	}

	private void down() {
		// Only the first call closes the socket and notifies, so the listener hears linkDown once.
		if (valid) {
			valid = false;
			try {
				socket.close();
			} catch (IOException ignore) {
			}
			ILinkListener l = listener;
			if (l != null) {
				l.linkDown();
			}
		}
	}

	public void disconnect() {
		// Unlike down, this does not tell the listener.
		valid = false;
		try {
			socket.close();
		} catch (IOException ignore) {
		}
	}

	public boolean isValid() {
		return valid && !socket.isClosed();
	}

	public String getId() {
		return id;
	}

	public String getSessionId() {
		return null;
	}

	public void setLinkListener(ILinkListener l) {
		this.listener = l;
	}

	public ILinkParameters getLinkInfo() {
		return params;
	}

	public Socket getSocket() {
		return socket;
	}
}
