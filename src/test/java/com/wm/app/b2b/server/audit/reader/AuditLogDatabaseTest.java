package com.wm.app.b2b.server.audit.reader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Audit logging through the ISCoreAudit alias to embedded Derby, which lives in home/db/auditdb.
 */
class AuditLogDatabaseTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void start() throws Exception {
		File home = SubsystemHome.install(root.toFile());
		// The pool is written before boot, because boot's JDBCConnectionManager.init reads
		// config/jdbc. create=true makes the database on the first connection.
		SubsystemHome.installJdbcPool(home, "Embedded Database Driver", "Audit Pool", "jdbc:derby:auditdb;create=true", "ISCoreAudit");
		SubsystemHome.boot(home);
		// the audit tables, from the script that ships for them
		Connection c = JDBCConnectionManager.getConnection("ISCoreAudit");
		try (Statement st = c.createStatement()) {
			// The script is read from the installed copy under common/db.
			String script = new String(java.nio.file.Files.readAllBytes(new File(root.toFile(), "common/db/iscoreaudit/1/derby/create.sql").toPath()));
			// Comments are dropped to the end of each line, then the script is split at ';',
			// because each executeUpdate takes one statement. The script must hold no ';' or "--"
			// inside a literal. The empty piece after the last ';' is skipped.
			for (String sql : script.replaceAll("(?m)--.*$", "").split(";"))
				if (sql.trim().length() > 0)
					st.executeUpdate(sql);
			// The commit makes the tables visible to the pool's other connections.
			c.commit();
		} finally {
			// The connection is released in finally so a failed script does not hold one of the
			// pool's 5 connections.
			JDBCConnectionManager.releaseConnection("ISCoreAudit", c);
		}
		// This runs only once the tables exist.
		AuditLogManager.init();
	}

	/**
	 * With the ISCoreAudit alias on a database, errors and sessions are audited to the tables the
	 * shipped script makes and read back through JDBC; a read that fails says why.
	 */
	@Test
	void errorsAndSessionsGoToTheDatabaseAndAreReadBack() throws Exception {
		AuditLogManager.errorLog(new IllegalStateException("db on fire"));
		AuditLogManager.sessionLog(1, "ssn-42", "Administrator", "test session", 3, 1000L);
		IData[] errors = AuditLogManager.getErrorLog(10, false, null, null);
		assertEquals(1, errors.length);
		assertTrue(errors[0].toString().contains("db on fire"), errors[0].toString());
		IData[] sessions = AuditLogManager.getSessionLog(10, false, null, null);
		assertEquals(1, sessions.length);
		assertTrue(sessions[0].toString().contains("ssn-42"), sessions[0].toString());
		Connection c = JDBCConnectionManager.getConnection("ISCoreAudit");
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT ERRORMESSAGE FROM WMERROR")) {
			assertTrue(rs.next());
			assertTrue(rs.getString(1).contains("db on fire"));
		} finally {
			JDBCConnectionManager.releaseConnection("ISCoreAudit", c);
		}
		c = JDBCConnectionManager.getConnection("ISCoreAudit");
		try (Statement st = c.createStatement()) {
			// After this drop, session reads fail for the rest of the class.
			st.executeUpdate("DROP TABLE WMSESSION");
			c.commit();
		} finally {
			JDBCConnectionManager.releaseConnection("ISCoreAudit", c);
		}
		com.wm.app.audit.AuditException e = assertThrows(com.wm.app.audit.AuditException.class, () -> AuditLogManager.getSessionLog(10, false, null, null));
		// The message must name the table that is missing.
		assertTrue(e.getMessage().contains("WMSESSION"), e.getMessage());
	}

	/**
	 * A document audit lands in WMDOCUMENT and is read back by the Document Logger; the
	 * service-association log is read from its table.
	 */
	@Test
	void documentsAndServiceAssociationsUseTheirTables() throws Exception {
		IData doc = IDataFactory.create();
		IDataUtil.put(doc.getCursor(), "orderId", "o-77");
		AuditLogManager.auditLogDocument(doc, "db-client", 4);
		IData[] docs = AuditLogManager.getLog(AuditLogManager.DOCUMENT_LOGGER, 10, false, null, null);
		assertEquals(1, docs.length);
		assertTrue(docs[0].toString().contains("db-client"), docs[0].toString());
		// Nothing writes service associations here, so the table must read back empty.
		assertEquals(0, AuditLogManager.getAuditAssocLog(10, false, null, null).length);
	}

	/**
	 * A dispatched document's audit row carries the message's id as DOCUMENTID and its document
	 * type's name as DOCUMENTNAME.
	 */
	@Test
	void aDispatchedDocumentIsAuditedWithItsIdAndTypeName() throws Exception {
		IData doc = IDataFactory.create();
		IDataUtil.put(doc.getCursor(), "orderId", "o-78");
		DispatcherMessage msg = new DispatcherMessage(IDataFactory.create(), "orders.docs:order", doc, null);
		// The message id must come back as DOCUMENTID.
		msg.setMsgID("msg-78");
		PersistenceManager.auditLogDocument(msg, "db-dispatcher", 4);
		Connection c = JDBCConnectionManager.getConnection("ISCoreAudit");
		try (PreparedStatement st = c.prepareStatement("SELECT DOCUMENTID, DOCUMENTNAME FROM WMDOCUMENT WHERE EXTERNALSERVERID = ?");
				PreparedStatement del = c.prepareStatement("DELETE FROM WMDOCUMENT WHERE EXTERNALSERVERID = ?")) {
			st.setString(1, "db-dispatcher");
			try (ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("msg-78", rs.getString(1));
				assertEquals("orders.docs:order", rs.getString(2));
			}
			// the other document test counts the rows it reads back
			del.setString(1, "db-dispatcher");
			// The row is removed so the document test's count of 1 holds whichever test runs
			// first.
			del.executeUpdate();
			c.commit();
		} finally {
			JDBCConnectionManager.releaseConnection("ISCoreAudit", c);
		}
	}
}
