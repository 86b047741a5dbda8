package com.wm.app.b2b.server.audit.reader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.data.IData;

class AuditLogDatabaseTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void start() throws Exception {
		File home = SubsystemHome.install(root.toFile());
		SubsystemHome.installJdbcPool(home, "Embedded Database Driver", "Audit Pool", "jdbc:derby:auditdb;create=true", "ISCoreAudit");
		SubsystemHome.boot(home);
		// the audit tables, as the database administrator creates them
		Connection c = JDBCConnectionManager.getConnection("ISCoreAudit");
		try (Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE WMERROR (ROOTCONTEXTID CHAR(36), PARENTCONTEXTID CHAR(36), CONTEXTID CHAR(36),"
					+ " MSGID CHAR(36), SERVERID VARCHAR(128), AUDITTIMESTAMP TIMESTAMP, INSERTTIMESTAMP TIMESTAMP,"
					+ " ERRORMESSAGE VARCHAR(1024), ERRSTACKTRACE VARCHAR(2000), SERVICENAME VARCHAR(256), SERVICESTACK VARCHAR(256))");
		} finally {
			JDBCConnectionManager.releaseConnection("ISCoreAudit", c);
		}
		AuditLogManager.init();
	}

	/** With the ISCoreAudit alias on a database, errors are audited to it and read back through JDBC. */
	@Test
	void errorsGoToTheDatabaseAndAreReadBack() throws Exception {
		AuditLogManager.errorLog(new IllegalStateException("db on fire"));
		IData[] errors = AuditLogManager.getErrorLog(10, false, null, null);
		assertEquals(1, errors.length);
		assertTrue(errors[0].toString().contains("db on fire"), errors[0].toString());
		Connection c = JDBCConnectionManager.getConnection("ISCoreAudit");
		try (Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery("SELECT ERRORMESSAGE FROM WMERROR")) {
			assertTrue(rs.next());
			assertTrue(rs.getString(1).contains("db on fire"));
		} finally {
			JDBCConnectionManager.releaseConnection("ISCoreAudit", c);
		}
	}
}
