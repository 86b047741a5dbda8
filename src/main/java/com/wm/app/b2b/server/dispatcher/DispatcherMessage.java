package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.util.ArrayList;

public class DispatcherMessage implements IMessage, IDataPortable, ValuesCodable {
  //support as much as possible transparent header, data and type manipulation
  // transparency at the document type level is not practical
  IData _hdr;

  Object _data;

  IDataCursor _hdrCr;

  String _type;

  String _msgID;

  String _coderId;

  String _dataSource;
  
  Object _originalData;

  // String constants used by getAsData and setFromData
  public static final String KEY_HDR = "header";

  public static final String KEY_DATA = "data";

  public static final String KEY_TYPE = "type";

  public static final String KEY_CODER = "coder";

  // Flag to determine if raw data or dispatcher message data
  public static final String KEY_DATA_SRC = "dataSource";

  public static final String KEY_MSGID = "msgId";

  //special header that identifies the persistence level
  public static final String KEY_PERSISTENCE_TYPE = "PTYPE";

  public static final String KEY_PERSISTENCE_TYPE_VOLATILE = "0";
  
  public static final String KEY_PERSISTENCE_TYPE_PERSISTENT = "1";

  /**
   * Constructor that implies default coder is used.
   */
  public DispatcherMessage() {
    this(null); // null coderId == default
  }

  /**
   * Leaves the header cursor null; header accessors create it when first needed.
   */
  public DispatcherMessage(String coderId) {
    _hdr = IDataFactory.create();
    _coderId = coderId;
  }

  public DispatcherMessage(IData hdr, String type, IData data, String coderId) {
    _hdr = hdr;
    _hdrCr = _hdr.getCursor();
    _type = type;
    _data = data;
    _coderId = coderId;
  }

  /**
   * This creates a deep clone of the passed in src. The data Object infered in
   * src is assumed to be IData and the clone._data will also be a IData. The
   * persistent and portable information inferred in src is lost in the clone.
   * 
   * @param src
   *            source DispatcherMessage
   * @exception java.io.IOException,
   *                the header or the data of the source DispatcherMessage could
   *                not be deep cloned
   */
  public static DispatcherMessage deepClone(DispatcherMessage src) throws IOException {
    IData cloneHeader = IDataUtil.deepClone(src._hdr);
    IData cloneData = null;
    try {
      if (src._coderId != null) {
        IDispatcherMessageCoder coder = DispatcherManager.getDispatcherManager(src._coderId).getDispatcherMessageCoder();
        cloneData = IDataUtil.deepClone(coder.decodeToIData(src, false));
      } else {
        cloneData = IDataUtil.deepClone(BrokerEventCoder.decodeToIData(src, false));
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
    // Only header, type, data, coder and message id are copied; data source, original data and
    // broker event are lost.
    DispatcherMessage cloneDm = new DispatcherMessage(cloneHeader, src._type, cloneData, src._coderId);
    cloneDm._msgID = src._msgID;
    return cloneDm;
  }

  /**
   * 
   * Retrieve the data source type.
   */
  public String getDataSource() {
    return _dataSource;
  }

  /**
   * 
   * Set the dataSource type
   * 
   * @param dataSource
   *            type of source
   */
  public void setDataSource(String dataSource) {
    _dataSource = dataSource;
  }

  public String getCoderId() {
    return _coderId;
  }

  public void setCoderId(String coderId) {
    _coderId = coderId;
  }

  public Header getHeader(String name) {
    if (_hdrCr == null) {
      _hdrCr = _hdr.getCursor();
    }
    return (Header) IDataUtil.get(_hdrCr, name);
  }

  public void setHeader(String name, Header hdr) {
    if (_hdrCr == null) {
      _hdrCr = _hdr.getCursor();
    }
    IDataUtil.put(_hdrCr, name, hdr);
  }

  public void setHeader(String name, String value) {
    if (_hdrCr == null) {
      _hdrCr = _hdr.getCursor();
    }
    IDataUtil.put(_hdrCr, name, new Header(name, value));
  }

  public Header[] getHeaders() {
    if (_hdrCr == null) {
      _hdrCr = _hdr.getCursor();
    }
    boolean more = _hdrCr.first();
    ArrayList list = new ArrayList(10);
    // Reads values only while the cursor is positioned, so an empty header set yields a null
    // return.
    while (more) {
      list.add(_hdrCr.getValue());
      more = _hdrCr.next();
    }

    int length = list.size();
    if (length > 0) {
      Header[] hdrarray = new Header[length];
      return (Header[]) list.toArray(hdrarray);
    }

    return null;
  }

  /**
   * 
   * @see com.wm.msg.IMessage#getType()
   */
  @Override
  public String getType() {
    return _type;
  }

  public void setType(String type) {
    _type = type;
  }

  /**
   * 
   * @see com.wm.msg.IMessage#getMsgID()
   */
  @Override
  public String getMsgID() {
    return _msgID;
  }

  /**
   * get redelivery count from the message header returns -1, if there is no
   * header
   */
  public int getRedeliveryCount() {
    int count = -1;
    try {
      Header delc = getHeader("delc");
      if (delc != null) {
        count = Integer.parseInt(delc.getValue());
      }
    } catch (NumberFormatException nfe) {
      // do nothing
    }
    return count;
  }

  public void setMsgID(String msgID) {
    _msgID = msgID;
  }

  /**
   * 
   * @see com.wm.msg.IMessage#getData()
   */
  @Override
  public Object getData() {
    return _data;
  }

  public void setData(Object data) {
    _data = data;
  }

  /**
   * 
   * @see com.wm.data.IDataPortable#getAsData()
   */
  @Override
  public IData getAsData() {
    Object[][] entries = { { KEY_HDR, _hdr }, { KEY_TYPE, _type }, 
    		{ KEY_CODER, _coderId }, { KEY_DATA_SRC, _dataSource }, { KEY_DATA, _data }, { KEY_MSGID, _msgID } };
    return IDataFactory.create(entries);
  }

  public void setFromData(IData data) {
    IDataCursor data_c = data.getCursor();
    _hdr = (IData) IDataUtil.get(data_c, KEY_HDR);
    _type = IDataUtil.getString(data_c, KEY_TYPE);
    _data = IDataUtil.get(data_c, KEY_DATA);
    _msgID = IDataUtil.getString(data_c, KEY_MSGID);
    // Records without a coder entry are treated as Broker events, so older serialized messages
    // still decode.
    if (data_c.first(KEY_CODER)) {
      _coderId = IDataUtil.getString(data_c, KEY_CODER);
    } else {
      // Unlike the no-argument constructor, which leaves the coder null, this sets a named coder.
      _coderId = "BrokerEventCoder";
    }
    if (data_c.first(KEY_DATA_SRC)) {
       _dataSource = IDataUtil.getString(data_c, KEY_DATA_SRC);
    }
  }

  /**
   * 
   * @see com.wm.util.coder.ValuesCodable#getValues()
   */
  @Override
  public Values getValues() {
    return Values.use(getAsData());
  }

  /**
   * 
   * @see com.wm.util.coder.ValuesCodable#setValues(com.wm.util.Values)
   */
  public void setValues(Values vals) {
    setFromData(vals.getIData());
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("Headers=");
    sb.append(_hdr.toString());
    sb.append("Type=");
    sb.append(_type);
    sb.append("Data=");
    sb.append(_data);
    sb.append("MsgId=");
    sb.append(_msgID);

    return sb.toString();
  }

  /**
   * Used to set the underlying BrokerEvent, if applicable.
   * 
   * @param be
   *            the underlying BrokerEvent that rides through the system.
   */
  private Object _be = null;

  public void setBrokerEvent(Object be) {
    _be = be;
  }

  /**
   * Used to retrieve the underlying BrokerEvent, if applicable.
   * 
   * @return Object representing the underlying BrokerEvent, null if there isn't
   *         one.
   */
  public Object getBrokerEvent() {
    return _be;
  }
  
  public Object get_originalData() {
	return _originalData;
  }

  public void set_originalData(Object orginalData) {
	_originalData = orginalData;
  }
}
