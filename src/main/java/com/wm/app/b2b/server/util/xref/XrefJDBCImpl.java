/*
 * Stores and looks up cross references between an application's native IDs and canonical IDs in
 * one database table through JDBC, and keeps a per-entity latch flag ("Y" or "N") in the same
 * rows. Each public method checks its arguments with XrefAssert, borrows a pooled connection for
 * the Xref alias, fetches a prepared statement that is cached per connection under a handle name,
 * binds parameters, executes, writes a debug journal entry and returns the connection to the pool.
 * On any failure the connection goes to removeConnection instead of back to the pool, and the
 * error is rethrown as XRefException (or LatchException for the latch calls). Latch-only rows
 * share the table with real cross references and carry a single space as native ID, which the
 * readers trim to an empty string. There is no instance state; the SQL map and resource bundle are
 * static and loaded once when the class initialises.
 */
package com.wm.app.b2b.server.util.xref;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.resources.XrefExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Implements IXrefAccess. Every public call is self-contained: it opens and gives back its own
 * connection, so no call depends on an earlier one.
 */
public class XrefJDBCImpl implements IXrefAccess {

	/**
	 * QUERY_FIND_CANONICAL_ID and UPDATE_INSERT_XREF spell the table name literally rather than
	 * using this constant, so renaming the table means editing those two strings as well.
	 */
	private static final String XREF_TABLE_NAME 
		= "ATC_XREF";

	/**
	 * Alias under which JDBCConnectionManager hands out, releases and removes connections and
	 * keeps the cached statements.
	 */
	private static final String XREF_ALIAS = "Xref";

	// Handler names used for caching SQL statements
	private static final String FIND_CANONICAL_ID_HANDLE 
		= "XrefFindCanonicalIDHandle";
	private static final String FIND_NATIVE_ID_HANDLE 
		= "XrefFindNativeIDHandle";
	private static final String INSERT_XREF_HANDLE 
		= "XrefInsertXrefHandle";
	private static final String DELETE_XREF_HANDLE 
		= "XrefDeleteXrefHandle";
	private static final String FIND_LATCH_RECORD_HANDLE 
		= "XrefFindLatchHandle";
	private static final String UPDATE_LATCH_RECORD_HANDLE 
		= "XrefUpdateLatchHandle";
	/**
	 * Unlike DELETE_XREF_HANDLE, which deletes by app, object and canonical ID, this handle maps
	 * to the delete by object name alone.
	 */
	private static final String DELETE_XREF_RECORDS 
		= "XrefDeleteXrefObject";

	// SQL statements for DB access
	private static final String QUERY_FIND_CANONICAL_ID 
		= "select canonical_id from ATC_XREF where app_id = ? and " +
                  "obj_name = ? and native_id = ? ";

	/**
	 * Every lookup binds app first, object name second and the ID third, so callers set objId as
	 * parameter 2 even though their method signatures take it last.
	 */
	private static final String QUERY_FIND_NATIVE_ID 
		= "select native_id from " + XREF_TABLE_NAME +
		  " where app_id = ? and obj_name = ? and canonical_id = ? ";

	/**
	 * Column order fixes the parameter positions used by createXReference, insertXReference and
	 * closeLatch; latch_closed is always written as "Y" or "N" by this class.
	 */
	private static final String UPDATE_INSERT_XREF 
		= "insert into ATC_XREF (app_id, obj_name, native_id, canonical_id," +
                " latch_closed) values (?, ?, ?, ?, ?)";

	/**
	 * Returns native_id as column 1 and latch_closed as column 2; openLatch reads both, while
	 * closeLatch and isLatchClosed read only column 2.
	 */
	private static final String QUERY_FIND_LATCH_RECORD 
		= "select native_id, latch_closed from " + 
		  XREF_TABLE_NAME + " where app_id = ? and obj_name = ? and " +
		  "canonical_id = ? ";

	/**
	 * Removes every row for one entity, real cross reference and latch row alike, because both
	 * share the same three keys.
	 */
	private static final String UPDATE_DELETE_XREF_RECORD 
		= "delete from " + XREF_TABLE_NAME + " where app_id = ? and " + 
		  "obj_name = ? and canonical_id = ? ";

	/**
	 * The flag comes first in the SET clause, so it is parameter 1 and the three keys move to
	 * positions 2 to 4.
	 */
	private static final String UPDATE_UPDATE_LATCH_RECORD 
		= "update " + XREF_TABLE_NAME + " set latch_closed = ? where " +
		  "app_id = ? and obj_name = ? and canonical_id = ? ";

	/**
	 * Matches on object name only, so rows of every application for that object are removed.
	 */
	private static final String UPDATE_DELETE_XREF
		= "delete from " + XREF_TABLE_NAME + " where obj_name = ? ";

	// SQL text keyed by statement handle
	private static Hashtable<String,String> handleCache; 
	
	/**
	 * Supplies the ERR_MSG, ERR_CODE and ERR_STATE labels that getFullMessage places around the
	 * SQL error details.
	 */
	private static ResourceBundle bundle;

	static {

		handleCache = new Hashtable<String, String>(6);
		
		handleCache.put(FIND_CANONICAL_ID_HANDLE, 
			XrefJDBCImpl.QUERY_FIND_CANONICAL_ID);
		handleCache.put(FIND_NATIVE_ID_HANDLE, 
			XrefJDBCImpl.QUERY_FIND_NATIVE_ID);
		handleCache.put(INSERT_XREF_HANDLE, 
			XrefJDBCImpl.UPDATE_INSERT_XREF);
		handleCache.put(DELETE_XREF_HANDLE, 
			XrefJDBCImpl.UPDATE_DELETE_XREF_RECORD);
		handleCache.put(FIND_LATCH_RECORD_HANDLE, 
			XrefJDBCImpl.QUERY_FIND_LATCH_RECORD);
		handleCache.put(UPDATE_LATCH_RECORD_HANDLE, 
			XrefJDBCImpl.UPDATE_UPDATE_LATCH_RECORD);
		handleCache.put(DELETE_XREF_RECORDS, 
			XrefJDBCImpl.UPDATE_DELETE_XREF);

		// ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be
		// found, which makes class initialisation fail.
		bundle = ResourceBundle.getBundle(
					 "com.wm.app.b2b.server.resources.XrefExceptionBundle");

	}

	/**
	 * Borrows a connection for the Xref alias. A SQLException is logged with full details and
	 * rethrown with its message, code and state as arguments; any other failure is logged and
	 * mapped to the NO_CONNECTION message. Each connection obtained here must be handed back
	 * through releaseConnection or removeConnection.
	 */
	private Connection getConnection() throws XRefException {
		Connection conn = null;
		try {
			conn = JDBCConnectionManager.getConnection(XREF_ALIAS);
		} catch (SQLException sqle) {
			JournalLogger.logError(
				9, 
				105, 
				getFullMessage(sqle));
			throw new XRefException(XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE, "", 
				getFullErrorMessage(sqle));
		}
		catch(Exception ex){
			JournalLogger.logError(10, 105);
			throw new XRefException(XrefExceptionBundle.class,
				XrefExceptionBundle.NO_CONNECTION, "");
			
		}
		return conn;
	}

	/**
	 * Closes the result set if one is given and returns the connection to the pool. Prepared
	 * statements stay open, since getPreparedStatement caches them per connection for reuse. If
	 * closing fails, the XRefException thrown here is caught by the caller's generic catch block,
	 * which then calls removeConnection on the same connection.
	 */
	private void releaseConnection(ResultSet rset, Connection conn) throws XRefException {
		try {
			// close whatever was passed in
			if (null != rset) rset.close();

			// Return the connection to the pool
			JDBCConnectionManager.releaseConnection(XREF_ALIAS, conn);
			
		} catch (SQLException sqle) {
			JournalLogger.logError(
				11, 
				105, 
				getFullMessage(sqle));
			throw new XRefException(getFullMessage(sqle));
		}
	}
	
	/**
	 * Error-path counterpart of releaseConnection: the connection is removed from the pool rather
	 * than reused. Failures while closing the result set or removing the connection are swallowed,
	 * so the exception the caller throws next is the one reported.
	 */
	private void removeConnection(ResultSet rset, Connection conn) {
		try {
			try {
				if (null != rset) rset.close();
			}catch(Exception resultSetException){
				//Do nothing here, it dies silently
			}		 	
			// conn is still null when getConnection itself threw, so there is nothing to remove.
			if (null != conn) {
				JDBCConnectionManager.removeConnection(XREF_ALIAS, conn);
			}
		} catch (SQLException sqle) {
			// do nothing
		}
	}

	/**
	 * Looks up a statement cached under the alias, handle and connection; on a miss it prepares
	 * the SQL from handleCache and registers it, so later calls on the same connection reuse it.
	 * Because a reused statement keeps its earlier bindings, every caller sets all parameters
	 * before executing.
	 */
	private PreparedStatement getPreparedStatement(String handle, Connection conn)
			throws XRefException {
		PreparedStatement pstmt = null;
		try {
			pstmt = (PreparedStatement) JDBCConnectionManager.getCacheStatement(
						XREF_ALIAS, 
						handle, 
						conn);
			if (null == pstmt) {
				pstmt = conn.prepareStatement(handleCache.get(handle));
				
				JDBCConnectionManager.addCacheStatement(
					XREF_ALIAS, 
					handle, 
					conn, 
					pstmt);
			}
		} catch (SQLException sqle) {
			JournalLogger.logError(
				12, 
				105, 
				getFullMessage(sqle));
			throw new XRefException(XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE, "",
				getFullErrorMessage(sqle));
		}
		return pstmt;
	}
	
	/**
	 * The method is a no-op for this implementation.
	 */
	public void shutdown() throws XRefException {
		return;
	}

	/**
	 * Returns the canonical ID stored for an app, object name and native ID, or an empty string
	 * when no row matches.
	 */
	public String getCanonicalKey(String appId, String nativeId, 
		String objId) throws XRefException {
		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(nativeId, "nativeId");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		ResultSet rset = null;
		String canonicalKey = "";
		try {
			conn = getConnection();
			PreparedStatement stmtFindCanonicalIdQuery 
				= getPreparedStatement(FIND_CANONICAL_ID_HANDLE, conn);
			stmtFindCanonicalIdQuery.setString(1, appId);
			stmtFindCanonicalIdQuery.setString(2, objId);
			stmtFindCanonicalIdQuery.setString(3, nativeId);
			rset 
				= stmtFindCanonicalIdQuery.executeQuery();
			// Only the first matching row is read; any further matches are ignored.
			if (rset.next()) {
				canonicalKey = rset.getString(1);
				// Trimming removes surrounding blanks, so a stored "C42   " comes back as "C42". A
				// null column value makes trim throw NullPointerException, which the generic catch
				// turns into an XRefException after removing the connection.
				canonicalKey = canonicalKey.trim();
			}

			Object[] params 
				= {appId, nativeId, objId, canonicalKey};
			JournalLogger.logDebugPlus(
				2,
				15,
				105,
				params);

			// Reached only on success; every catch block below calls removeConnection instead.
			releaseConnection(rset, conn);

			return canonicalKey;
		}
		catch(SQLException sqle) {
			removeConnection(rset, conn);
			JournalLogger.logError(
				3, 
				105,
				getFullMessage(sqle));
			throw new XRefException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE, 
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(rset, conn);
			JournalLogger.logError(3, 105,
				e.toString());
			throw new XRefException(e);
		}
	}

	/**
	 * Inserts a cross reference with the latch open ("N") and returns the canonical key that was
	 * stored, generating one when the caller gives none.
	 */
	public String createXReference(String appId, String nativeId,
		String canonicalKey, String objId) throws XRefException {
		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(nativeId, "nativeId");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmtInsertXRefUpdate 
				= getPreparedStatement(INSERT_XREF_HANDLE, conn);
			// A null or blank key is replaced: for objId "Customer" the key becomes "Customer-"
			// followed by the UUID.generate() result. Callers learn the new key only from the
			// return value.
			if (canonicalKey == null || canonicalKey.trim().equals("")) {
				canonicalKey = objId + "-" + UUID.generate();
			}
			stmtInsertXRefUpdate.setString(1, appId);
			stmtInsertXRefUpdate.setString(2, objId);
			stmtInsertXRefUpdate.setString(3, nativeId);
			stmtInsertXRefUpdate.setString(4, canonicalKey);
			stmtInsertXRefUpdate.setString(5, "N");
			stmtInsertXRefUpdate.executeUpdate();

			Object[] params 
				= {appId, nativeId, canonicalKey, objId};
			JournalLogger.logDebugPlus(
				2,
				16,
				105,
				params);

			releaseConnection(null, conn);

			return canonicalKey;
		}
		catch(SQLException sqle) {
			// The error log below carries canonicalKey, which at this point may already be the
			// generated key rather than the caller's value.
			removeConnection(null, conn);
			Object[] params
				= {appId, nativeId, canonicalKey, objId, 
				   getFullMessage(sqle)};
			JournalLogger.logError(
				5, 
				105,
				params);
			throw new XRefException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE,
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(null, conn);
			Object[] params
				= {appId, nativeId, canonicalKey, objId, e.toString()};
			JournalLogger.logError(
				5, 
				105,
				params);
			throw new XRefException(e);
		}
	}

	/**
	 * Deletes every row matching app, object and canonical ID, including a latch row for that
	 * entity.
	 */
	public void deleteXReference(String appId, String canonicalKey,
		String objId) throws XRefException {

		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmtDeleteLatchRecordUpdate
				= getPreparedStatement(DELETE_XREF_HANDLE, conn);
			stmtDeleteLatchRecordUpdate.setString(1, appId);
			stmtDeleteLatchRecordUpdate.setString(2, objId);
			stmtDeleteLatchRecordUpdate.setString(3, canonicalKey);
			// The affected row count is ignored, so deleting a reference that does not exist is
			// not an error.
			stmtDeleteLatchRecordUpdate.executeUpdate();

			Object[] params = {appId, canonicalKey, objId};
			JournalLogger.logDebugPlus(
				2,
				20,
				105,
				params);

			releaseConnection(null, conn);

			return;
		}
		catch(SQLException sqle) {
			removeConnection(null, conn);
			Object[] params 
				= {appId, canonicalKey, objId, getFullMessage(sqle)};
			JournalLogger.logError(
				24, 
				105,
				params);
			throw new XRefException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE, 
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(null, conn);
			throw new XRefException(e);
		}
	}

	/**
	 * Gets the native ID from an XRef Repository for a canonical ID.
	 * 
	 * @param appId Specifies the application ID.
	 * @param canonicalKey Specifies a unique ID value representing an entity.
	 * @param objId Specifies the type of entity (e.g., Customer, Concept, Product, etc.). 
	 * 
	 * @return The native ID, or an empty string if none is found.
	 * 
	 * @throws XRefException On any failure in searching the Xref repository for native ID.
	 */
	public String getNativeId(String appId, String canonicalKey,
		String objId) throws XRefException {
		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		ResultSet rset = null;
		String nativeId = "";
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmtFindNativeIdQuery 
				= getPreparedStatement(FIND_NATIVE_ID_HANDLE, conn);
			stmtFindNativeIdQuery.setString(1, appId);
			stmtFindNativeIdQuery.setString(2, objId);
			stmtFindNativeIdQuery.setString(3, canonicalKey);
			rset = stmtFindNativeIdQuery.executeQuery();
			// A latch-only row made by closeLatch stores " " as native ID; trimming turns it into
			// "", so the caller sees the same result as when no row exists.
			if (rset.next()) {
				nativeId = rset.getString(1);
				nativeId = nativeId.trim();
			}

			Object[] params
				= {appId, canonicalKey, objId, nativeId};
			JournalLogger.logDebugPlus(
				2,
				21,
				105,
				params);

			releaseConnection(rset, conn);

			return nativeId;
		}
		catch(SQLException sqle) {
			removeConnection(rset, conn);
			JournalLogger.logError(
				8, 
				105,
				getFullMessage(sqle));
			throw new XRefException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE, 
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(rset, conn);
			throw new XRefException(e);
		}
	}

	/**
     * Inserts a new cross reference between a native ID and the canonical ID to an XRef Repository.
     * 
     * @param appId Application ID.
     * @param canonicalKey Unique ID value representing an entity, e.g., Customer ID, Concept ID, etc.
     * @param nativeId Native ID of entity with this canonical ID.
     * @param objId Entity being cross-referenced, e.g., Customer, Concept, Product.
     * 
     * @return  void
     *
     * @throws XRefException
     */ 
	public void insertXReference(String appId, String canonicalKey,
		String nativeId, String objId) throws XRefException {

		// Unlike createXReference, all four values must be given and no canonical key is
		// generated.
		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmpty(nativeId, "nativeId");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmtInsertXRefUpdate 
				= getPreparedStatement(INSERT_XREF_HANDLE, conn);

			stmtInsertXRefUpdate.setString(1, appId);
			stmtInsertXRefUpdate.setString(2, objId);
			stmtInsertXRefUpdate.setString(3, nativeId);
			stmtInsertXRefUpdate.setString(4, canonicalKey);
			// New cross references always start with the latch open.
			stmtInsertXRefUpdate.setString(5, "N");
			stmtInsertXRefUpdate.executeUpdate();

			Object[] params
				= {appId, nativeId, canonicalKey, objId};
			JournalLogger.logDebugPlus(
				2,
				17,
				105,
				params);

			releaseConnection(null, conn);

			return;
		}
		catch(SQLException sqle) {
			removeConnection(null, conn);
			Object[] params
				= {appId, nativeId, canonicalKey, objId, 
				   getFullMessage(sqle)};
			JournalLogger.logError(
				5, 
				105,
				params);
			throw new XRefException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE, 
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(null, conn);
			throw new XRefException(e);
		}
	}

	/**
	 * Opens a latch within the XRef Repository for a unique entity. 
	 * <br/>
	 * A latch record without a native ID is deleted; otherwise a closed
	 * latch is set to open. Nothing happens if no latch record exists.
	 * 
	 * @param appId Application ID.
	 * @param canonicalKey  Specifies a Unique ID value representing an entity.
	 * @param objId Entity being cross referenced, e.g. Customer, Concept, Product.
	 * 
	 * @return void
	 *
	 * @throws LatchException.
	 *
	 */
	public void openLatch(String appId, String canonicalKey,
		String objId) throws LatchException {
		XrefAssert.nonNullAndEmptyLatch(appId, "appId");
		XrefAssert.nonNullAndEmptyLatch(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmptyLatch(objId, "objId");

		ResultSet rset = null;
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmtFindLatchRecordQuery 
				= getPreparedStatement(FIND_LATCH_RECORD_HANDLE, conn);

			stmtFindLatchRecordQuery.setString(1, appId);
			stmtFindLatchRecordQuery.setString(2, objId);
			stmtFindLatchRecordQuery.setString(3, canonicalKey);
			rset = stmtFindLatchRecordQuery.executeQuery();
			// When no latch record exists nothing is changed, but the debug entry is still
			// written.
			if (rset.next()) {
				String nativeId = rset.getString(1);
				nativeId = nativeId.trim();
				String strLatchClosed = rset.getString(2);
				strLatchClosed = strLatchClosed.trim();
				boolean latchClosed = false;

				// Any stored value other than "Y" counts as open.
				if (strLatchClosed.equals("Y")) {
					latchClosed = true;
				}

				// An empty native ID marks a latch-only row inserted by closeLatch with " ". For
				// example, closeLatch on a new entity stores (" ", "Y"), and openLatch trims " "
				// to "" and deletes the row instead of setting it to "N". The delete matches app,
				// object and canonical ID, so it removes every row with those keys.
				if (nativeId.equals("")) {
					PreparedStatement stmtDeleteLatchRecordUpdate 
						= getPreparedStatement(DELETE_XREF_HANDLE, conn);

					stmtDeleteLatchRecordUpdate.setString(1, appId);
					stmtDeleteLatchRecordUpdate.setString(2, objId);
					stmtDeleteLatchRecordUpdate.setString(3, canonicalKey);
					stmtDeleteLatchRecordUpdate.executeUpdate();
				}
				else if (latchClosed) {
					PreparedStatement stmtUpdateLatchRecordUpdate 
						= getPreparedStatement(UPDATE_LATCH_RECORD_HANDLE, conn);
					stmtUpdateLatchRecordUpdate.setString(1, "N");
					stmtUpdateLatchRecordUpdate.setString(2, appId);
					stmtUpdateLatchRecordUpdate.setString(3, objId);
					stmtUpdateLatchRecordUpdate.setString(4, canonicalKey);
					stmtUpdateLatchRecordUpdate.executeUpdate();
				}
			}
            
			Object[] params = {appId, canonicalKey, objId};
			JournalLogger.logDebugPlus(
				2,
				23,
				105,
				params);

			// The lookup's result set stayed open while the delete or update ran on the same
			// connection and is closed only here.
			releaseConnection(rset, conn);

			return;
		}
		catch(SQLException sqle) {
			removeConnection(rset, conn);
			JournalLogger.logError(
				7, 
				105,
				getFullMessage(sqle));
			throw new LatchException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE,
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(rset, conn);
			throw new LatchException(e);
		}
	}

	/**
	 * Closes a latch within the XRef Repository, creating a closed latch
	 * record if none exists.
	 * 
	 * @param appId Application ID.
	 * @param canonicalKey  Specifies a Unique ID value representing an entity.
	 * @param objId Entity being cross referenced, e.g. Customer, Concept, Product.
	 * 
	 * @return void
	 *
	 * @throws LatchException.
	 *
	 */
	public void closeLatch(String appId, String canonicalKey,
		String objId) throws LatchException {
		XrefAssert.nonNullAndEmptyLatch(appId, "appId");
		XrefAssert.nonNullAndEmptyLatch(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmptyLatch(objId, "objId");

		ResultSet rset = null;
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmtFindLatchRecordQuery 
				= getPreparedStatement(FIND_LATCH_RECORD_HANDLE, conn);
			stmtFindLatchRecordQuery.setString(1, appId);
			stmtFindLatchRecordQuery.setString(2, objId);
			stmtFindLatchRecordQuery.setString(3, canonicalKey);
			rset = stmtFindLatchRecordQuery.executeQuery();
			// Any existing row counts, whether it is a real cross reference or a latch-only row;
			// the update then sets "Y" on every row with the same three keys.
			if (rset.next()) {
				String strLatchClosed = rset.getString(2);
				strLatchClosed = strLatchClosed.trim();
				boolean latchClosed = false;
				if (strLatchClosed.equals("Y")) {
					latchClosed = true;
				}

				// An already closed latch is left as it is, so closing twice runs only the lookup.
				if (!latchClosed) {
					PreparedStatement stmtUpdateLatchRecordUpdate 
						= getPreparedStatement(UPDATE_LATCH_RECORD_HANDLE, conn);
					stmtUpdateLatchRecordUpdate.setString(1, "Y");
					stmtUpdateLatchRecordUpdate.setString(2, appId);
					stmtUpdateLatchRecordUpdate.setString(3, objId);
					stmtUpdateLatchRecordUpdate.setString(4, canonicalKey);
					stmtUpdateLatchRecordUpdate.executeUpdate();
				}
			}
			else {
				// No row exists, so a latch-only row is inserted with native ID " " and flag "Y";
				// openLatch and getNativeId recognise it because " " trims to an empty string.
				PreparedStatement stmtInsertXRefUpdate 
					= getPreparedStatement(INSERT_XREF_HANDLE, conn);
				stmtInsertXRefUpdate.setString(1, appId);
				stmtInsertXRefUpdate.setString(2, objId);
				stmtInsertXRefUpdate.setString(3, " ");
				stmtInsertXRefUpdate.setString(4, canonicalKey);
				stmtInsertXRefUpdate.setString(5, "Y");
				stmtInsertXRefUpdate.executeUpdate();
			}

			Object[] params = {appId, canonicalKey, objId};
			JournalLogger.logDebugPlus(
				2,
				18,
				105,
				params);

			releaseConnection(rset, conn);

			return;
		}
		catch(SQLException sqle) {
			removeConnection(rset, conn);
			JournalLogger.logError(
				6, 
				105,
				getFullMessage(sqle));
			throw new LatchException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE,
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(rset, conn);
			throw new LatchException(e);
		}
	}

	/**
	 * Set the state of a latch to either open or close within the 
	 * XRef Repository.
	 *
	 * @param appId Application ID.
	 * @param canonicalKey  Specifies a Unique ID value representing an entity.
	 * @param objId Entity being cross referenced, e.g. Customer, Concept, Product.
	 * @param latchClosed true to close the latch, false to open it.
	 * 
	 * @return void
	 *
	 * @throws LatchException.
	 *
	 */
	public void setLatch(String appId, String canonicalKey,
		String objId, boolean latchClosed) throws LatchException {

		// Only dispatches; argument checks and connection handling happen inside closeLatch and
		// openLatch.
		if (latchClosed) {
			closeLatch(appId, canonicalKey, objId);
		}
		else {
			openLatch(appId, canonicalKey, objId);
		}

	}

	/**
	 * Checks the state of a latch within the XRef Repository.
	 * 
	 * @param appId Application ID.
	 * @param canonicalKey  Specifies a Unique ID value representing an entity.
	 * @param objId Entity being cross referenced, e.g. Customer, Concept, Product.
	 * 
	 * @return The stored latch state ("Y" when closed), or "N" if no latch record exists.
	 *
	 * @throws LatchException.
	 *
	 */
	public String isLatchClosed(String appId, String canonicalKey,
		String objId) throws LatchException {
		XrefAssert.nonNullAndEmptyLatch(appId, "appId");
		XrefAssert.nonNullAndEmptyLatch(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmptyLatch(objId, "objId");

		ResultSet rset = null;
		// "N" is returned when no latch record exists for the three keys.
		String latchClosed = "N";
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmtFindLatchRecordQuery 
				= getPreparedStatement(FIND_LATCH_RECORD_HANDLE, conn);
			stmtFindLatchRecordQuery.setString(1, appId);
			stmtFindLatchRecordQuery.setString(2, objId);
			stmtFindLatchRecordQuery.setString(3, canonicalKey);
			rset = stmtFindLatchRecordQuery.executeQuery();
			if (rset.next()) {
				// The stored flag is returned trimmed but otherwise as stored, so any value
				// besides "Y" or "N" reaches the caller unchanged.
				latchClosed = rset.getString(2);
				latchClosed = latchClosed.trim();
			}

			Object[] params 
				= {appId, canonicalKey, objId, latchClosed};
			JournalLogger.logDebugPlus(
				2,
				22,
				105,
				params);

			releaseConnection(rset, conn);

			return latchClosed;
		}
		catch(SQLException sqle) {
			removeConnection(rset, conn);
			JournalLogger.logError(
				13, 
				105,
				getFullMessage(sqle));
			throw new LatchException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE,
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(rset, conn);
			throw new LatchException(e);
		}
	}

	/**
	 * Removes all Xref records for the given object from the repository.
	 * @param objId The object name whose records are removed.
	 * 
	 * @return void
	 *
	 * @throws XRefException
	 *
	 */
	public void deleteRecords(String objId) throws XRefException {
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		try {
			conn = getConnection();
			// Throws NO_CONNECTION, passing empty strings as the message arguments where the SQL
			// paths pass message, code and state.
			if (conn == null) {
				throw new XRefException(
					XrefExceptionBundle.class,
                    XrefExceptionBundle.NO_CONNECTION,
                    "",
                    "");
			}

			PreparedStatement stmDeleteXref
				= getPreparedStatement(DELETE_XREF_RECORDS, conn);
			stmDeleteXref.setString(1, objId);
			// Removes rows for every application under this object name, latch-only rows included;
			// zero affected rows is not an error.
			stmDeleteXref.executeUpdate();

			// Logs objId by itself rather than in a parameter array like the other methods.
			JournalLogger.logDebugPlus(
				2,
				19,
				105,
				objId);

			releaseConnection(null, conn);

		}
		catch (SQLException sqle) {
			removeConnection(null, conn);
			Object[] params
				= {objId, getFullMessage(sqle)};
			JournalLogger.logError(
				14, 
				105,
				params);
			throw new XRefException(
				XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE,
				"",
				getFullErrorMessage(sqle));
		}
		catch(Exception e) {
			removeConnection(null, conn);
			throw new XRefException(e);
		}
	}
    
	/**
	 * Builds log text in the order ERR_MSG label, driver message, ERR_CODE label, vendor error
	 * code, ERR_STATE label, SQL state; for code 942 and state "42000" both appear after their
	 * labels.
	 */
	private String getFullMessage(SQLException sqle) {
		StringBuffer message = new StringBuffer();
		message.append(bundle.getString("ERR_MSG"));
		message.append(sqle.getMessage());
		message.append(bundle.getString("ERR_CODE"));
		message.append(sqle.getErrorCode());
		message.append(bundle.getString("ERR_STATE") + sqle.getSQLState());
		
		return message.toString();
	}
    
	/**
	 * Returns a three-element array of message, error code as text and SQL state, used as
	 * arguments for the SQL_ERR_MESSAGE resource; code 942 becomes "942".
	 */
	private Object[] getFullErrorMessage(SQLException sqle) {
		return new Object[]{sqle.getMessage(),
			String.valueOf(sqle.getErrorCode()), sqle.getSQLState()};
  }
}
