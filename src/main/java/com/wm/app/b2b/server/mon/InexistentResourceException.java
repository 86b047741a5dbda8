package com.wm.app.b2b.server.mon;

/**
  * ILException exception for an inexistent object.
  */
public class InexistentResourceException extends ISMException
{
    /**
     * The object name becomes parameter {0} of the bundle message.
     */
    InexistentResourceException( String msgKey, String obj )
	{
        super(msgKey, new Object[]{obj} );
    }
}
