package com.wm.app.b2b.server.util.xref;

/**
 * Xref access factory
 *
 */

public class XrefAccessFactory{
    
    /**
     * Created lazily on first request and then shared; the check is unsynchronized, so concurrent
     * first calls may each create an instance.
     */
    private static IXrefAccess _xrefAccess = null;
    
    /**
     * Repository xref
     */
    public static final String XREF_TYPE_REPO = "REPO";
    /*
     * JDBC xref
     */
    public static final String XREF_TYPE_JDBC = "JDBC";
    
    
    private XrefAccessFactory(){
    	
    }
    /**
     * getXrefAccess returns the xref access implementation
     * @return IXrefAccess to be used for the access
     */
    public static IXrefAccess getXrefAccess() throws XRefException {
	// if none selected, create the JDBC implementation by default
        if ( _xrefAccess==null ) {
        	// The JDBC implementation is always used here; no other type is ever selected.
        	_xrefAccess = new XrefJDBCImpl();
        }
            
        return _xrefAccess;
    }
    
    /**
     * changeXrefAccess currently has no effect.
     */
    public static void changeXrefAccess(String aXrefType) {
    	// The requested type is ignored, so XREF_TYPE_REPO never takes effect.
    	return;
    }
    
    
    
}
