package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.data.IData;

class AuditLogTest {

	@TempDir
	static Path root;
	static File home;

	@BeforeAll
	static void start() throws Exception {
		home = SubsystemHome.start(root);
		// The audit logs are opened under the home that start() set up, so this must come after
		// it.
		AuditLogManager.init();
	}

	/** Error and session events are written to the audit log files of the home's logs and read back. */
	@Test
	void errorAndSessionEventsAreWrittenAndReadBack() throws Exception {
		AuditLogManager.errorLog(new IllegalStateException("disk on fire"));
		AuditLogManager.sessionLog(1, "ssn-42", "Administrator", "test session", 3, 1000L);
		IData[] errors = AuditLogManager.getErrorLog(10, false, null, null);
		assertEquals(1, errors.length);
		assertTrue(errors[0].toString().contains("disk on fire"), errors[0].toString());
		IData[] sessions = AuditLogManager.getSessionLog(10, false, null, null);
		assertEquals(1, sessions.length);
		assertTrue(sessions[0].toString().contains("ssn-42"), sessions[0].toString());
		// Error events go to a single WMERROR file in the home's logs.
		assertEquals(1, new File(home, "logs").list((d, n) -> n.startsWith("WMERROR")).length);
		// a start after the file was opened still finds the events written to it since
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		String start = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		AuditLogManager.sessionLog(1, "ssn-43", "Administrator", "test session", 1, 10L);
		sessions = AuditLogManager.getSessionLog(10, false, start, null);
		assertEquals(1, sessions.length);
		assertTrue(sessions[0].toString().contains("ssn-43"), sessions[0].toString());
	}

	/** Without a licence for security auditing (no key), security events are not written. */
	@Test
	void securityEventsNeedTheLicence() throws Exception {
		// The test home holds no licence key.
		assertFalse(AuditLogManager.isSecurityLogLicensed());
		AuditLogManager.securityLog("AUTHENTICATION", "1", "FAILURE", new Object[] { "testuser" });
		assertEquals(0, AuditLogManager.getSecurityLog(10, false, null, null).length);
	}

	/** A service's completion is audited by the Service Logger and read back with its name. */
	@Test
	void serviceEventsAreWrittenAndReadBack() throws Exception {
		// A service that returns its pipeline. Only its name matters to the audit entry.
		BaseService svc = new BaseService(null, com.wm.lang.ns.NSName.create("test.audit:svc"), com.wm.lang.ns.NSServiceType.create("spec", "unknown")) {
			public com.wm.util.Values baseInvoke(com.wm.util.Values pipe) {
				return pipe;
			}

			public IData baseInvoke(IData pipe) {
				return pipe;
			}
		};
		AuditLogManager.auditLog(svc, null, 2);
		IData[] entries = AuditLogManager.getAuditLog(10, false, null, null);
		assertEquals(1, entries.length);
		assertTrue(entries[0].toString().contains("test.audit:svc"), entries[0].toString());
	}
}
