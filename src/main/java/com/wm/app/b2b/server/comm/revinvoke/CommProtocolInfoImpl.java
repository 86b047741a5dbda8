package com.wm.app.b2b.server.comm.revinvoke;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;

import java.util.Vector;

/**
 * <code>CommProtocolInfoImpl</code> provides protocol info for a Message received
 * on a connection that is *NOT* associated with any protocol (specifically http)
 */
public class CommProtocolInfoImpl implements ProtocolInfoIf
{
    private IData _reqProtoData;
    private IData _repProtoData;
    private IDataCursor _reqCr;
    private IDataCursor _repCr;

    public CommProtocolInfoImpl(IData protoData)
    {
	// Starts empty so the lookups below work even when protoData is null or has no "requestHdrs".
	_reqProtoData = IDataFactory.create();
	if ( protoData != null ) {
	    IDataCursor pdCr = protoData.getCursor();
	    if ( pdCr.first("requestHdrs"))
		_reqProtoData = (IData) pdCr.getValue();
	    // This cursor is used to copy the incoming headers before the synthetic entries are added
	    // to the same map.
	    _reqCr = _reqProtoData.getHashCursor();
	    String reqUrl = "";
	    if ( pdCr.first("requestUrl") )
		reqUrl = (String)pdCr.getValue();
	    String query = "";
	    if ( pdCr.first("query") )
		query = (String)pdCr.getValue();
	    IData transportData = IDataFactory.create();
	    IDataCursor transportDataCr = transportData.getCursor();

	    IData httpData = IDataFactory.create();
	    IDataCursor httpDataCr = httpData.getCursor();

	    IData reqHdrData = IDataFactory.create();
	    IDataCursor reqHdrDataCr = reqHdrData.getCursor();
	    HttpHeader reqHdr = new HttpHeader(1);
	    // Each header value is cast to String, so a non-String header value fails with a
	    // ClassCastException here.
	    while ( _reqCr.next() ) {
		reqHdrDataCr.insertAfter(_reqCr.getKey(), _reqCr.getValue());
		reqHdr.addField(_reqCr.getKey(), (String) _reqCr.getValue());
	    }
	    // The header objects and the "transport" entry are stored in the request map itself, so
	    // getProtocolProperty can return them.
	    _reqCr.insertAfter("Req_Header", reqHdr);
	    HttpHeader repHdr = new HttpHeader(2);
	    _reqCr.insertAfter("Res_Header", repHdr);
	    httpDataCr.insertAfter("requestUrl", reqUrl);
	    httpDataCr.insertAfter("query", query);
	    httpDataCr.insertAfter("requestHdrs", reqHdrData);
	    transportDataCr.insertAfter("http", httpData);
	    transportDataCr.insertAfter("protocol", "REVINVOKE");
	    _reqCr.insertAfter("transport", transportData);
	}
	// Reset to a fresh cursor because the copy loop above left the old one at the end of the map.
	_reqCr = _reqProtoData.getHashCursor();
    }

    /**
     * Returns a protocol-specific property.
     *
     * @param  <code>String</code> key whose value is to be returned
     * @return the value of the protocol property
     */
    @Override
    public Object getProtocolProperty(String property) 
    {
	// Returns null both for an absent key and for a key stored with a null value.
	if ( _reqCr.first( property ) )
	     return _reqCr.getValue();
	return null;
    }

    /**
     * Sets a protocol-specific property.
     *
     * @param  <code>String</code> key 
     * @return true if successful, otherwise false
     */
    @Override
    public boolean setProtocolProperty(String property, String value) 
    {
	// The reply map is created lazily, so getResponseProtocolProperties returns null until the
	// first set.
	if ( _repCr == null ) {
	    _repProtoData = IDataFactory.create();
	    _repCr = _repProtoData.getHashCursor();
	}
	// Setting an existing key replaces its value rather than adding a duplicate.
	if ( _repCr.first( property ) )
	    _repCr.setValue(value);
	else
	    _repCr.insertAfter( property, value );
	return true;
    }

    /**
     * Returns a list of the protocol specific properties supported by 
     * the protocol. 
     *
     * @return a <code>String<code> array of the supported protocol properties
     *         or null if there are no supported properties
     */
    @Override
    public String[] getProtocolPropertyList()
    {
	// home() positions before the first key, so next() visits every key.
	_reqCr.home();
	Vector v = new Vector();
	while ( _reqCr.next() )
	    v.addElement(_reqCr.getKey());
	// An empty map gives null, not an empty array.
	if ( v.size() > 0 ) {
	    String[] keys = new String[v.size()];
	    v.copyInto(keys);
	    return keys;
	}
	return null;
    }

    /**
     * Returns the reply Protocol Properties
     */
    @Override
    public IData getResponseProtocolProperties() {
	// Null if setProtocolProperty was never called.
	return _repProtoData;
    }
}
