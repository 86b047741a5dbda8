/*
 * Checked exception for JMS coder failures. Each constructor forwards to the matching
 * JMSSubsystemException constructor, so its message comes from a JMSBundle key plus substitutions,
 * or from a wrapped cause.
 */
package com.wm.app.b2b.server.jms;

/**
 * JMS Coder related exception.
 */
public class JMSCoderException extends JMSSubsystemException 
{
    public JMSCoderException() {
    }
	
    public JMSCoderException(Throwable t) {
	    super(t);
    }
	
    public JMSCoderException(String bundleKey) {
	    super(bundleKey);
    }
	
    public JMSCoderException(String bundleKey, String substitution) {
	    super(bundleKey, substitution);
    }
	
    public JMSCoderException(String bundleKey, Object[] substitutions) {
       super(bundleKey, substitutions);
    }
}
