package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.jdbc.JDBCConnectionPoolMgr;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

/**
 * Functional aliases and connection pools of a home installed by SubsystemHome and booted once for
 * all tests.
 */
class JDBCConnectionManagerTest {

	@TempDir
	static Path root;
	static File home;

	@BeforeAll
	static void start() throws Exception {
		home = SubsystemHome.install(root.toFile());
		// The pool of alias TestBroken names the driver alias "Test Missing Driver", which the
		// home does not configure.
		SubsystemHome.installJdbcPool(home, "Test Missing Driver", "Test Pool", "jdbc:derby:testdb;create=true", "TestBroken");
		SubsystemHome.boot(home);
	}

	/**
	 * A functional alias with no pool is put on an embedded Derby pool that is saved and serves
	 * connections, with the ISInternal tables created from the shipped scripts.
	 */
	@Test
	void poollessInternalAliasGetsEmbeddedDerbyPool() throws Exception {
		Connection c = JDBCConnectionManager.getConnection("ISInternal");
		assertNotNull(c);
		// IS_USER_TASKS exists only if the ISInternal scripts ran against the new embedded pool.
		try (ResultSet rs = c.getMetaData().getTables(null, null, "IS_USER_TASKS", null)) {
			assertTrue(rs.next());
		} finally {
			// The release is in finally, so the connection goes back even when the assertion
			// fails.
			JDBCConnectionManager.releaseConnection("ISInternal", c);
		}
		assertTrue(new File(home, "db/embedded").isDirectory());
		assertTrue(new File(home, "config/jdbc/pool/Embedded Database Pool.xml").isFile());
		JDBCFunctionConfig saved = new JDBCFunctionConfig();
		// The alias's saved configuration now names the embedded pool.
		saved.setFromData(new IDataXMLCoder().readFromFile(new File(home, "config/jdbc/function/ISInternal.xml")));
		assertEquals("Embedded Database Pool", saved.getConnPoolAlias());
		// The alias is also bound as a data source in JNDI under its composed name.
		assertNotNull(JDBCConnectionManager.getJNDIContext().lookup(JDBCConnectionManager.composeDataSourceName("ISInternal")));
	}

	/**
	 * A functional alias whose pool names a driver alias that is not configured gets no pool; the
	 * other aliases still get theirs.
	 */
	@Test
	void aliasOnPoolWithUnknownDriverGetsNoPool() throws Exception {
		// The alias is still known to the admin, only it has no pool.
		assertNull(JDBCConnectionManager.getConnPool("TestBroken"));
		assertNotNull(JDBCConnectionManager.getConnPoolAdmin().getFunctionConfig("TestBroken"));
		assertNotNull(JDBCConnectionManager.getConnPool("ISInternal"));
	}

	/**
	 * A global pool whose properties carry no password is found again by a second create, and a
	 * connection closed on release leaves the idle one counted as available.
	 */
	@Test
	void globalPoolWithoutPasswordIsReusedAndCountsItsIdleConnection() throws Exception {
		JDBCConnectionPoolMgr mgr = JDBCConnectionPoolMgr.create();
		String driver = "org.apache.derby.jdbc.EmbeddedDriver", url = "jdbc:derby:memory:globalpool;create=true";
		Properties props = new Properties();
		props.put("user", "app");
		int h = mgr.createConnectionPool(driver, url, props, 0, 2, 0);
		// A second create with the same driver, URL and properties gives back the same handle.
		assertEquals(h, mgr.createConnectionPool(driver, url, props, 0, 2, 0));
		// Of the two connections, one is released (it stays idle in the pool) and one is removed
		// (it is closed). That leaves 1 current and 1 available.
		DBConnection idle = mgr.getConnection(h), closed = mgr.getConnection(h);
		mgr.releaseConnection(h, idle);
		mgr.removeConnection(h, closed);
		Values report = new Values();
		mgr.getConnectionInfo(report);
		// The report lists every pool, ISInternal's among them, so this pool is picked by its URL.
		// orElseThrow fails the test if it is not listed.
		Values pool = Arrays.stream((Values[]) report.get("$dbConnections"))
				.filter(p -> url.equals(p.getString("$dbUrl"))).findFirst().orElseThrow();
		assertEquals("1", pool.getString("$dbCurrentConnections"));
		assertEquals("1", pool.getString("$dbAvailConnections"), "the idle connection is available");
	}
}
