package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.Header;

import java.util.Vector;

/**
 * Class to support the new protocol info interface that gives you the protocol specific
 * headers.
 *
 */
public class BrokerProtocolInfoImpl implements ProtocolInfoIf{
	
	private IData _reqProtoData;
	
	private IData _repProtoData;
	
	private IDataCursor _reqCr;
	
	private IDataCursor _repCr;
	
	public BrokerProtocolInfoImpl(DispatcherMessage dm)
	{
		_reqProtoData = IDataFactory.create();
		// _repCr is a cursor on the request data; no response data is ever created.
		_repCr = _reqProtoData.getCursor();
		// With a null message the request data stays empty.
		_reqCr = _reqProtoData.getCursor();
		if(dm != null)
		{
			// Add the protocol
			_reqCr.insertAfter("protocol","BROKER");

			// Add header information to the request protocol Data
			_reqCr.insertAfter("reid",dm.getMsgID());

			Header h = dm.getHeader("rseqn");
			if (h != null)			
				_reqCr.insertAfter("rseqn",h.getValue());
		
			h = dm.getHeader("rmsg");
			if (h != null)			
				_reqCr.insertAfter("rmsg",h.getValue());
						
			h = dm.getHeader("trgr");
			if (h != null)			
				_reqCr.insertAfter("trgr",h.getValue());
		
			h = dm.getHeader("delc");
			if (h != null)			
				_reqCr.insertAfter("delc",h.getValue());
		}
	}

    /**
     * Builds the request protocol data with a "transport" entry for messaging.
     *
     * @param connectionAliasName
     * @param triggerName
     * @param documentTypeName
     */
    public BrokerProtocolInfoImpl(String connectionAliasName, String triggerName, String documentTypeName) {
        IData messagingData = IDataFactory.create();
        IDataCursor messagingDataCr = messagingData.getCursor();
        IDataUtil.put(messagingDataCr, "connectionAliasName", connectionAliasName);
        IDataUtil.put(messagingDataCr, "triggerName", triggerName);
        IDataUtil.put(messagingDataCr, "documentTypeName", documentTypeName);

        // create "transport" IData
        IData transport = IDataFactory.create();
        IDataCursor transportCr = transport.getCursor();
        IDataUtil.put(transportCr, "protocol", "messaging");
        IDataUtil.put(transportCr, "subprotocol", "um");
        IDataUtil.put(transportCr, "messaging", messagingData);
        // The cursor is released once the entries are written.
        transportCr.destroy();

        // create the IData representing the req protocol
        _reqProtoData = IDataFactory.create();
        _reqCr = _reqProtoData.getCursor();
        IDataUtil.put(_reqCr, "transport", transport);
    }
	
	/**
	 * @see com.wm.app.b2b.server.ProtocolInfoIf#getProtocolProperty(String)
	 */
	public Object getProtocolProperty(String name) {
		if (_reqCr.first(name))
			return _reqCr.getValue();
		return null;
	}

	/**
	 * @see com.wm.app.b2b.server.ProtocolInfoIf#setProtocolProperty(String, String)
	 */
	public boolean setProtocolProperty(String name, String value) {
		// Properties are read-only; every set request is refused.
		return false;
	}

	/**
	 * @see com.wm.app.b2b.server.ProtocolInfoIf#getProtocolPropertyList()
	 */
	public String[] getProtocolPropertyList() {
		// The cursor is rewound to the start before the keys are listed.
		_reqCr.home();
		Vector v = new Vector();
		while (_reqCr.next()) 
			v.addElement(_reqCr.getKey());
		if(v.size() > 0)
		{
			String[] keys = new String[v.size()];
			v.copyInto(keys);
			return keys;
		}
		// An empty property set gives null, not an empty array.
		return null;
	}

	/**
	 * @see com.wm.app.b2b.server.ProtocolInfoIf#getResponseProtocolProperties()
	 */
	public IData getResponseProtocolProperties() {
		return null;
	}

}
