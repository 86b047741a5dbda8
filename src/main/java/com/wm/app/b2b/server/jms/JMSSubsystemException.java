/*
 * Base localized exception for the JMS subsystem. Constructors that take a bundle key look up
 * their message in JMSBundle. The Throwable constructor keeps a JMS cause's linked exception, and
 * getLocalizedMessage appends it to the message.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.LocalizedException;

import javax.jms.JMSException;

/**
 * Base exception for JMS Subsystem.
 */ 
public class JMSSubsystemException extends LocalizedException 
{
    private static final long serialVersionUID = 1L;
    private Exception linkedEx = null;

    public JMSSubsystemException() {
    }
    
    public JMSSubsystemException(String bundleKey) {
        super(JMSBundle.class, bundleKey, null);
    }

    public JMSSubsystemException(String bundleKey, String substitution) {
        super(JMSBundle.class, bundleKey, null, substitution);
    }

    public JMSSubsystemException(String bundleKey, Object[] substitutions) {
        super(JMSBundle.class, bundleKey, null, substitutions);
    }

    public JMSSubsystemException(String bundleKey, Throwable t, Object[] substitutions) {
        super(JMSBundle.class, bundleKey, null, t, substitutions);
    }

    /**
     * Only a JMSException cause supplies a linked exception, and that may itself be null; every
     * other constructor leaves linkedEx null.
     */
    public JMSSubsystemException(Throwable t) {
        super(t);
        if(t instanceof JMSException) {
        	linkedEx = ((JMSException) t).getLinkedException();
        }
    }
    
    /**
     * With a linked IOException, the result reads "<message> [Linked Exception]
     * java.io.IOException: ..."; without one, the parent's message is returned unchanged.
     */
    public String getLocalizedMessage() {
           String msg = super.getLocalizedMessage();
           if(linkedEx != null) {
        	   msg = msg + " [Linked Exception] " + linkedEx.toString();
           }
           return msg;
    }
}
