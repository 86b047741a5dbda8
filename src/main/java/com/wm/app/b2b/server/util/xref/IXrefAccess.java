package com.wm.app.b2b.server.util.xref;

/**
 * IXrefAccess defines the protocol to store and retrieve cross reference data.
 * It provides:
 *	1)	methods to create, and retrieve values for cross references.
 *	2)	methods to open, close and check a latch for a cross reference in a table.
 *	
 */
public interface IXrefAccess
{
	/**
	 * Latch states are stored as these one-letter flags; "N" means opened and "Y" means closed.
	 */
	public static final String LATCH_OPENED = "N";
	public static final String LATCH_CLOSED = "Y";
	
	/**
	 * getCanonicalKey returns back the canonicalKey contained in an Xreference.
	 * Returns null if row was not found
	 * @param sysObjName
	 * @param xrefType
	 * @param key
	 * @return the canonicalKey 
	 * @throws XRefException
	 */
	public String getCanonicalKey(String sysObjName, String xrefType, String key)
		throws XRefException;

	/**
	 * createXReference creates a new XRef row, or appends a new key to an existing one
	 * if it already exists
	 * @param sysObjName
	 * @param xrefType
	 * @param key
	 * @param value
	 * @return canonicalKey
	 * @throws XRefException
	 */
	public String createXReference(String sysObjName, String xrefType, String key, String value)
		throws XRefException;

	/**
	 * Declared here without a contract of its own; behaviour depends on the implementation.
	 */
	public String getNativeId(String sysObjName, String xrefType, String key)
		throws XRefException;
	/**
	 * insertXReference	inserts a new XREF row. If row already exists, it updates it.
	 */
	public void insertXReference(String sysObjName, String xrefType, String key, String value)
		throws XRefException;

	/**
	 * deleteXReference
	 * @param sysObjName
	 * @param xrefType
	 * @param key
	 * @throws XRefException
	 */
	public void deleteXReference(String sysObjName, String xrefType, String key)
		throws XRefException;

	/**
	 * openLatch sets the latch for an existing row to opened. If row already exists,
	 * it updates it.
	 * @param sysObjName
	 * @param xrefType
	 * @param canonicalKey
	 * @throws LatchException
	 */
	public void openLatch(String sysObjName, String xrefType, String canonicalKey)
		throws LatchException;
	/**
	 * closeLatch sets the latch for an existing row to closed. If row already exists,
	 * it updates it.
	 * @param sysObjName
	 * @param xrefType
	 * @param canonicalKey
	 * @throws LatchException
	 */
	public void closeLatch(String sysObjName, String xrefType, String canonicalKey) 
		throws LatchException;
	
	/**
	 * setLatch sets the latch for an existing row to the selected latch opened or closed 
	 * state. If row already exists, it updates it.
	 * @param sysObjName
	 * @param xrefType
	 * @param canonicalKey
	 * @param systemBusy
	 * @throws LatchException
	 */
	
	public void setLatch(String sysObjName, String xrefType, String canonicalKey,
		boolean systemBusy) throws LatchException;
	
	/**
	 * isLatchClosed retrieves and returns the latch for a row. It throws an exception
	 * if the row is not found.
	 * @param sysObjName
	 * @param xrefType
	 * @param key
	 * @throws LatchException
	 */
	public String isLatchClosed(String sysObjName, String xrefType, String key)
		throws LatchException;

	/**
	 * Deletes all the table records. 
	 * @param sysObjName
	 * @throws XRefException
	 */
	
	public void deleteRecords(String sysObjName)
		throws XRefException;

}
