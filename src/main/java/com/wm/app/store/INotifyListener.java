package com.wm.app.store;

/**
 * interface to be called if the fullness of the stack rises above the provided limit.
 */
public interface INotifyListener
{
    /**
     * callback for usage notification.
     * @param obj	Object in stack currently.
     * @throw	TSException
     */
    public void handleEvent(Object obj) throws TSException;
}
