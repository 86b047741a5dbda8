/*
 * Holds a rule's maximum message size in megabytes and keeps a byte equivalent in step with it.
 * setIData requires a value of at least 1 only when the filter is enabled, getIData writes back
 * only the megabyte figure, and clone rebuilds the byte value through setMaxMessageSize.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class MessageSizeFilter extends EnterpriseGatewayFilter implements Cloneable {

	private long messageSizeInBytes;
	private int  maxMessageSize;
	 
    public MessageSizeFilter(String name, EnterpriseGatewayRule parentRule) {
        super(name, parentRule,true);
    }
    
    @Override
    public MessageSizeFilter clone() throws CloneNotSupportedException {
        super.clone();
        MessageSizeFilter msgSizeFilter = new MessageSizeFilter(getName(),
                getParentRule());
        // Going through the setter recomputes messageSizeInBytes for the copy.
        msgSizeFilter.setMaxMessageSize(maxMessageSize);
        msgSizeFilter.setEnabled(this.isEnabled());
        return msgSizeFilter;
    }
    
    public long getMessageSizeInBytes() {
		return messageSizeInBytes;
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public void setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
		// The long factors make the product long, so there is no int overflow: 5 gives 5,242,880
		// and 4096 gives 4,294,967,296.
		this.messageSizeInBytes = maxMessageSize*1024L*1024L;
	}

	@Override
	public void setIData(IData idata) throws ValidationException 
	{
		super.setIData(idata);
		IDataMap iDataMap = new IDataMap(idata);
		setEnabled(iDataMap.getAsBoolean("isMessageSizeEnabled"));		
		
		if (isEnabled())
		{
			maxMessageSize = ValidationsUtil.getIntegerInRange(iDataMap, "maximumMessageSize", 1, Integer.MAX_VALUE);
			messageSizeInBytes = maxMessageSize*1024L*1024L;
		} else {
			// When disabled, an absent size becomes 0, and so does its byte value.
			maxMessageSize = iDataMap.getAsInteger("maximumMessageSize", Integer.valueOf(0));
			messageSizeInBytes = maxMessageSize*1024L*1024L;						
		}
	}
	
	@Override
	public IData getIData() {
		IData iData = super.getIData();
		IDataMap MessageSizeMap = new IDataMap(iData);
		MessageSizeMap.put("maximumMessageSize", Integer.toString(maxMessageSize));
		MessageSizeMap.put("isMessageSizeEnabled",isEnabled());
		return MessageSizeMap.getIData();
	}

}
