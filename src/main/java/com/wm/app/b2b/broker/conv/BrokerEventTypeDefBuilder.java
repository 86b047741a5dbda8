package com.wm.app.b2b.broker.conv;

/**
 * Class to build the structure and field definitions for event types.
 */
public abstract class BrokerEventTypeDefBuilder
{
	/**
	 * Selector for which builder handles a field: zero for simple fields, one for struct fields.
	 */
	static final int	BUILDER_TYPE_SIMPLE	= 0;
	static final int	BUILDER_TYPE_STRUCT	= 1;

}   // com.wm.app.b2b.broker.conv.BrokerEventTypeDefBuilder
