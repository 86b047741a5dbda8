package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.io.comm.IMessage;

import java.util.Enumeration;
import java.util.Properties;

/**
 * A message between servers over a link: an id that correlates a reply with its request, a
 * command (usually the name of the service to invoke), a header, the data and a type, with
 * optional properties. On the wire it is one IData (see getIData), encoded by the link's coder.
 */
public class WmMessage implements IMessage {

	/** Type of a request. */
	public static final int TYPE_REQUEST = 1;
	/** Type of a reply. */
	public static final int TYPE_REPLY = 2;
	/** Type of a one-way message. */
	public static final int TYPE_ONEWAY = 3;

	/**
	 * Keys of the wire IData. getIData and createMessage(IData) must use the same names, or fields
	 * are lost.
	 */
	static final String KEY_UUID = "uuid";
	static final String KEY_CMD = "cmd";
	static final String KEY_HEADER = "header";
	static final String KEY_DATA = "data";
	static final String KEY_TYPE = "type";
	static final String KEY_PROPS = "props";

	private String uuid;
	private String command;
	private IData header;
	private IData data;
	private int type;
	private Properties properties;

	protected WmMessage() {
	}

	/**
	 * @param uuid    the message id
	 * @param cmd     the command
	 * @param header  the header, or null for an empty one
	 * @param data    the data
	 * @param type    TYPE_REQUEST, TYPE_REPLY or TYPE_ONEWAY
	 * @param props   properties, or null
	 */
	public static WmMessage createMessage(String uuid, String cmd, IData header, IData data, int type, Properties props) {
		WmMessage m = new WmMessage();
		m.uuid = uuid;
		m.command = cmd;
		// The header is never null, so readers need no check.
		m.header = (header == null) ? IDataFactory.create() : header;
		m.data = data;
		m.type = type;
		m.properties = props;
		return m;
	}

	/** The message that an IData made by getIData holds, or null for null. */
	public static WmMessage createMessage(IData wire) {
		if (wire == null) {
			return null;
		}
		IDataCursor c = wire.getCursor();
		try {
			WmMessage m = new WmMessage();
			m.uuid = IDataUtil.getString(c, KEY_UUID);
			m.command = IDataUtil.getString(c, KEY_CMD);
			m.header = IDataUtil.getIData(c, KEY_HEADER);
			if (m.header == null) {
				m.header = IDataFactory.create();
			}
			m.data = IDataUtil.getIData(c, KEY_DATA);
			// With no type key, the message counts as a request.
			m.type = IDataUtil.getInt(c, KEY_TYPE, TYPE_REQUEST);
			IData props = IDataUtil.getIData(c, KEY_PROPS);
			if (props != null) {
				m.properties = new Properties();
				IDataCursor pc = props.getCursor();
				while (pc.next()) {
					Object v = pc.getValue();
					// Null keys and values are skipped; other values become strings through
					// toString.
					if (pc.getKey() != null && v != null) {
						m.properties.setProperty(pc.getKey(), v.toString());
					}
				}
				pc.destroy();
			}
			return m;
		} finally {
			c.destroy();
		}
	}

	/** The reply to the request: the same id, command and header, with the given data. */
	public static WmMessage createCorelatedMessage(WmMessage request, IData data) {
		// The reply keeps the request's id so that SocketConnection.request can pair them. The
		// header and properties objects are shared, not copied.
		return createMessage(request.uuid, request.command, request.header, data, TYPE_REPLY, request.properties);
	}

	/** The message as one IData, the form it is sent in. */
	public IData getIData() {
		IData wire = IDataFactory.create();
		IDataCursor c = wire.getCursor();
		IDataUtil.put(c, KEY_UUID, uuid);
		IDataUtil.put(c, KEY_CMD, command);
		IDataUtil.put(c, KEY_HEADER, header);
		IDataUtil.put(c, KEY_DATA, data);
		// Sent as a decimal string, for example 2 as "2", and read back as an int.
		IDataUtil.put(c, KEY_TYPE, Integer.toString(type));
		// Without properties, no props key is written and the reading side leaves the properties
		// null.
		if (properties != null) {
			IData props = IDataFactory.create();
			IDataCursor pc = props.getCursor();
			for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				// propertyNames includes the defaults of the Properties, so those are sent as
				// ordinary entries.
				IDataUtil.put(pc, k, properties.getProperty(k));
			}
			pc.destroy();
			IDataUtil.put(c, KEY_PROPS, props);
		}
		c.destroy();
		return wire;
	}

	public String getUUID() {
		return uuid;
	}

	public String getCommand() {
		return command;
	}

	public IData getHeader() {
		return header;
	}

	public IData getData() {
		return data;
	}

	public void setData(IData data) {
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public Properties getProperties() {
		return properties;
	}

	public String toString() {
		return "WmMessage[" + uuid + ", " + command + ", type " + type + "]";
	}
}
