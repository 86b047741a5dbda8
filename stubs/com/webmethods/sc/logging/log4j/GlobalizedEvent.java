package com.webmethods.sc.logging.log4j;

import java.text.MessageFormat;

/**
 * Stand-in for the logging framework's globalized log event: the message object
 * handed to log4j, naming the component, subcomponent, message key and resource
 * bundle of a message together with its text and substitution values.
 */
public class GlobalizedEvent
{
    private final String componentId;
    private final String subcomponentId;
    private final String messageKey;
    private final String bundleBaseName;
    private final String message;
    private final Object[] msgSubstitutions;
    private final long timestamp;

    /**
     * @param message the message text, with {0}-style places for the substitutions
     */
    public GlobalizedEvent(String componentId, String subcomponentId, String messageKey, String bundleBaseName,
            String message, Object[] msgSubstitutions)
    {
        this.componentId = componentId;
        this.subcomponentId = subcomponentId;
        this.messageKey = messageKey;
        this.bundleBaseName = bundleBaseName;
        this.message = message;
        this.msgSubstitutions = msgSubstitutions;
        this.timestamp = System.currentTimeMillis();
    }

    public String getComponentId()
    {
        return componentId;
    }

    public String getSubcomponentId()
    {
        return subcomponentId;
    }

    public String getMessageKey()
    {
        return messageKey;
    }

    public String getBundleBaseName()
    {
        return bundleBaseName;
    }

    public String getMessage()
    {
        return message;
    }

    public Object[] getMsgSubstitutions()
    {
        return msgSubstitutions;
    }

    /** The message with its substitutions filled in. */
    public String getFormattedMessage()
    {
        if (message == null) {
            return "";
        }
        if (msgSubstitutions == null || msgSubstitutions.length == 0) {
            return message;
        }
        try {
            return MessageFormat.format(message, msgSubstitutions);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }

    public String toString()
    {
        return getFormattedMessage();
    }
}
