package com.zallador.is.resources;

import com.zallador.is.log.MessageList;

import java.util.ListResourceBundle;

/**
 * Base of the exception message bundles: the contents are the messages that the subclass
 * registers in its MessageList.
 */
public abstract class ExceptionBundle extends ListResourceBundle
{
    public abstract MessageList getMessages();

    @Override
    protected Object[][] getContents()
    {
        // Called by ListResourceBundle when the contents are first needed; the subclass's message
        // list supplies the key and message pairs.
        return getMessages().toMessageContents();
    }
}
