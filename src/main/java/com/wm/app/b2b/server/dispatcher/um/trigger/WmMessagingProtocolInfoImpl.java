/*
 * Builds a read-only protocol-info record for a message delivered to a trigger and answers
 * property lookups against it. The constructor nests the values as transport → {protocol,
 * subprotocol, messaging → {alias, trigger, document type, redelivery count, reply-to, receipt id,
 * receipt sequence}} inside one IData. getProtocolProperty, getMessagingProperty and
 * getProtocolPropertyList all walk that tree from the one stored cursor, and setProtocolProperty
 * changes nothing. Response fields are kept apart in a plain map that callers fill and read.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WmMessagingProtocolInfoImpl implements ProtocolInfoIf {

	
	public final static String PROTOCOL_KEY= "protocol";
	public final static String SUB_PROTOCOL_KEY = "subprotocol";
	public final static String TRANSPORT_KEY="transport";
	
	public final static String MESSAGING_KEY = "messaging";

	//UM and DES keys
	public final static String TRIGGER_NAME_KEY = "triggerName";
	public final static String CONNECTION_ALIAS_NAME_KEY = "connectionAliasName";
	public final static String DOCUMENTTYPE_NAME_KEY = "documentTypeName";
	public final static String REDELIVERY_COUNT_KEY = "redeliveryCount";
	
	public final static String REPLY_TO_MSG_KEY = "replyTo";

    // short keys for broker
    public final static String TRIGGER_NAME_BROKER_KEY = "trgr";
    public final static String REDELIVERY_COUNT_BROKER_KEY = "delc";
    public final static String REPLY_TO_MSG_BROKER_KEY = "rmsg";
    /**
     * The receipt keys have no long form: the constructor stores them under these short names, so
     * both lookup paths use the same key.
     */
    public final static String RECEIPTEVENTID_BROKER_KEY = "reid";
    public final static String RECEIPTSEQ_BROKER_KEY = "rseqn";

	
    public enum SubProtocol {

        BROKER,

        UM,

        DES;
        public String value() {
            return name();
        }

        public static SubProtocol fromValue(String v) {
            return valueOf(v);
        }

        /**
         * Matching ignores case, so isValid("um") is true even though fromValue("um") throws
         * IllegalArgumentException, because Enum.valueOf needs the exact constant name "UM".
         */
        public static boolean isValid(String subprotocol) {

            for(SubProtocol sub : SubProtocol.values()) {
                if(sub.name().equalsIgnoreCase(subprotocol)) return true;
            }

            return false;
        }
    }
	
	/**
	 * Root record; _infoCr is its one long-lived cursor, and every lookup repositions it with
	 * first(...).
	 */
	private IData _info;
	
	private IDataCursor _infoCr;
	
	private Map<String, Object> _responseMap = new HashMap<String, Object>();
	
	private SubProtocol subProtocol;
	
	
	/**
	 * 
	 * @param subProtocol
	 * @param connectionAliasName
	 * @param triggerName
	 * @param documentTypeName
	 * @param redeliveryCount
	 * @param replyTo
	 */

	public WmMessagingProtocolInfoImpl(SubProtocol subProtocol, String connectionAliasName, String triggerName, String documentTypeName, int redeliveryCount, String replyTo, String receiptEventId, String receiptSequence) {
		// The redelivery count is stored as a String, so a count of 3 reads back as "3", not as an
		// Integer.
		_info = IDataFactory.create();
		_infoCr = _info.getCursor();
		
		this.subProtocol = subProtocol;
		
		IData messagingData = IDataFactory.create();
		IDataCursor messagingDataCr = messagingData.getCursor();

		
		IDataUtil.put(messagingDataCr, CONNECTION_ALIAS_NAME_KEY, connectionAliasName);
		IDataUtil.put(messagingDataCr, TRIGGER_NAME_KEY, triggerName);
		IDataUtil.put(messagingDataCr, DOCUMENTTYPE_NAME_KEY, documentTypeName);
		IDataUtil.put(messagingDataCr, REDELIVERY_COUNT_KEY, String.valueOf(redeliveryCount));
		IDataUtil.put(messagingDataCr, REPLY_TO_MSG_KEY, replyTo);
		IDataUtil.put(messagingDataCr, RECEIPTEVENTID_BROKER_KEY, receiptEventId);
		IDataUtil.put(messagingDataCr, RECEIPTSEQ_BROKER_KEY, receiptSequence);
		
		
		
		IData transportData = IDataFactory.create();
		IDataCursor transportCr = transportData.getCursor();
		
		IDataUtil.put(transportCr, PROTOCOL_KEY, getProtocol());
		// The record holds the lower-case name (UM becomes "um"), while getSubProtocol returns the
		// enum name "UM".
		IDataUtil.put(transportCr, SUB_PROTOCOL_KEY, subProtocol.name().toLowerCase());
		

		IDataUtil.put(transportCr, MESSAGING_KEY, messagingData);

		transportCr.destroy();
		
		IDataUtil.put(_infoCr, TRANSPORT_KEY, transportData);
		
	}

    /**
     * Variant without receipt data; both receipt entries are given null.
     */
    public WmMessagingProtocolInfoImpl(SubProtocol subProtocol, String connectionAliasName, String triggerName, String documentTypeName, int redeliveryCount, String replyTo) {
        this(subProtocol, connectionAliasName, triggerName, documentTypeName, redeliveryCount, replyTo, null, null);
    }

	@Override
	public Object getProtocolProperty(String property) {
		Object value = null;
		
		// "Expect_Continue" always yields null.
		if ("Expect_Continue".equals(property)){
			// do nothing
		}else if (TRANSPORT_KEY.equals(property)) {
			
			if(_infoCr != null && _infoCr.first(property)) {
				value = _infoCr.getValue();
			}
		
		} else if (PROTOCOL_KEY.equals(property) || SUB_PROTOCOL_KEY.equals(property) || MESSAGING_KEY.equals(property)){

			
			// Protocol, subprotocol and the whole messaging IData sit one level down, inside the
			// transport record.
			IData transportData = null;
			
			if(_infoCr != null && _infoCr.first(TRANSPORT_KEY)) {
				
				transportData = (IData) _infoCr.getValue();
				
				if(transportData != null) {
					IDataCursor transportCr = transportData.getCursor();
					
					if(transportCr != null && transportCr.first(property)) {
						value = transportCr.getValue();	
					}
					
				}
			}

		} else if (TRIGGER_NAME_BROKER_KEY.equals(property) || REDELIVERY_COUNT_BROKER_KEY.equals(property) || REPLY_TO_MSG_BROKER_KEY.equals(property) || RECEIPTEVENTID_BROKER_KEY.equals(property) || RECEIPTSEQ_BROKER_KEY.equals(property)) {

            // Broker short names resolve to the long keys the constructor used; for example "delc"
            // becomes "redeliveryCount" and returns the stored String such as "3". The receipt
            // keys map to themselves because they were stored under their short names.
            String propertyName = null;

            switch(property) {
                case TRIGGER_NAME_BROKER_KEY:
                    propertyName=TRIGGER_NAME_KEY;
                    break;
                case REDELIVERY_COUNT_BROKER_KEY:
                    propertyName=REDELIVERY_COUNT_KEY;
                    break;
                case REPLY_TO_MSG_BROKER_KEY:
                    propertyName=REPLY_TO_MSG_KEY;
                    break;
                case RECEIPTEVENTID_BROKER_KEY:
                    propertyName = RECEIPTEVENTID_BROKER_KEY;
                    break;
                case RECEIPTSEQ_BROKER_KEY:
                    propertyName = RECEIPTSEQ_BROKER_KEY;
                    break;

                default:
                    propertyName = property;

            }

            value = getMessagingProperty(propertyName);
        } else if(TRIGGER_NAME_KEY.equals(property) || REDELIVERY_COUNT_KEY.equals(property) || REPLY_TO_MSG_KEY.equals(property) || RECEIPTEVENTID_BROKER_KEY.equals(property) || RECEIPTSEQ_BROKER_KEY.equals(property)) {
            // Long keys, and any other name, are looked up directly in the messaging record; a
            // name not present there gives null.
            value = getMessagingProperty(property);
        } else {
            value = getMessagingProperty(property);
        }

		
		
		
		
		return value;
	}
	
	
	/**
	 * Walks transport → messaging → property and gives null as soon as any level is missing.
	 */
	private Object getMessagingProperty(String property) {
		
		Object value = null;
		IData transportData = null;
		if(_infoCr != null && _infoCr.first(TRANSPORT_KEY)) {
			
			transportData = (IData) _infoCr.getValue();
			
			if(transportData != null) {
				IDataCursor transportCr = transportData.getCursor();
				
				if(transportCr != null && transportCr.first(MESSAGING_KEY)) {
					
					IData messagingData = (IData) transportCr.getValue();
					
					if(messagingData != null) {
						
						IDataCursor messagingCr = messagingData.getCursor();
						
						if( messagingCr != null && messagingCr.first(property)) {
							value = messagingCr.getValue();		
						}
						
					}
					
				}
			}
			
		}
		
		return value;
		
	}

	@Override
	public boolean setProtocolProperty(String property, String value) {
		
		// The record is read-only: every set is rejected with false and nothing changes.
		return false;
	}

	/**
	 * 
	 * @return all of ":transport:messaging:"'s fields as a String array
	 */
	@Override
	public String[] getProtocolPropertyList() {
		
		// A fresh cursor starts before the first entry, so next() visits each messaging key once.
		List<String> lst = new ArrayList<String>();
		IData transportData = null;
		if(_infoCr != null && _infoCr.first(TRANSPORT_KEY)) {
			
			transportData = (IData) _infoCr.getValue();
			
			if(transportData != null) {
				IDataCursor transportCr = transportData.getCursor();
				
				if(transportCr != null && transportCr.first(MESSAGING_KEY)) {
					
					IData messagingData = (IData) transportCr.getValue();
					
					if(messagingData != null) {
						
						IDataCursor messagingCr = messagingData.getCursor();
						
						if( messagingCr != null) {
							
							while(messagingCr.next()) {
								lst.add(messagingCr.getKey());
							}
						}
						
					}
					
				}
			}
			
		}
		
		// An empty or unreachable messaging record gives null instead of an empty array.
		if(lst.size() > 0){
			return lst.toArray(new String[lst.size()]);
		} else {
			return null;
		}
		
	}

	public IData getResponseProtocolProperties() {
		return null;
	}

	public void setResponseFieldValue(String key, Object value) {
		// Null keys and null values are dropped; a repeated key replaces the earlier value.
		if(_responseMap != null && key != null && value != null) {
			_responseMap.put(key, value);
		}
	}

	public Map<String, Object> getResponseFields() {
		// The map itself is returned, so callers see later additions and can change it.
		return _responseMap;
	}
	
	/**
     * Gets the value of the subProtocol property.
     * 
     */
    	public String getSubProtocol() {
        	return this.subProtocol.value();
    	}

	public String getProtocol() {
		return MESSAGING_KEY;
	}

}
