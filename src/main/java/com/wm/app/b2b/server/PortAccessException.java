package com.wm.app.b2b.server;

/**
 * Port access exception.
 */
public class PortAccessException
    extends AccessException {

    /**
     * Constructs an exception with no detail message.
     */
    public PortAccessException()
  {
    super();
  }
 
    /**
     * Constructs a PortAccessException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * 
     * @param message  the detail message
     */
    public PortAccessException(String message)
    {
	super(message);
    }
	
    // These use the bundle facilities of AccessException.
    public PortAccessException(Class bundleClass, String bundleKey, String sourceId,
							   String parameter)
    {
	// These constructors take the message from a resource bundle by key instead of a literal
	// string.
	super(bundleClass, bundleKey, sourceId, parameter);
    }

    public PortAccessException(Class bundleClass, String bundleKey, String sourceId)
    {
	super(bundleClass, bundleKey, sourceId);
    }

    public PortAccessException(Class bundleClass, String bundleKey, String sourceId,
                                Object []whatSubs)
   {
         super(bundleClass, bundleKey, sourceId, whatSubs);
   }
}
