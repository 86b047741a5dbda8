package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

/**
 * E-mail notices. The SMTP settings of server.cnf are read as Server.run reads them, and
 * the server's notices (no licence key, a service error) go through Mailer to a small SMTP
 * receiver on a loopback port.
 */
class MailerTest {

	@TempDir
	static File home;

	static ServerSocket smtp;

	@BeforeAll
	static void boot() throws Exception {
		// Port 0 takes a free port, bound to loopback only.
		smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// accept gives up after 10 s, so a mail that never comes fails the test instead of hanging
		// it.
		smtp.setSoTimeout(10000);
		new File(home, "config").mkdirs();
		Files.write(new File(home, "config/server.cnf").toPath(), ("watt.server.smtpServer="
				+ InetAddress.getLoopbackAddress().getHostAddress() + "\nwatt.server.smtpServerPort="
				+ smtp.getLocalPort() + "\nwatt.server.errorMail=admin@example.test\n"
				+ "watt.server.email.from=is@example.test\nwatt.server.serviceMail=dev@example.test\n").getBytes());
		JournalHome.boot(home);
	}

	@AfterAll
	static void close() throws Exception {
		smtp.close();
	}

	/** Answers one SMTP session and returns the dialogue the client sent. */
	private static String receive() throws Exception {
		StringBuilder got = new StringBuilder();
		try (Socket s = smtp.accept()) {
			s.setSoTimeout(10000);
			// ISO-8859-1 maps every byte to one character, so 8-bit mail text can't fail to
			// decode.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			out.write("220 test ready\r\n".getBytes());
			boolean data = false;
			// Reading ends at the end of the stream, at QUIT, or once 100000 characters have been
			// recorded.
			for (String line; (line = in.readLine()) != null && got.length() < 100000;) {
				got.append(line).append('\n');
				String reply;
				// Message lines are recorded without replies until the lone "." that ends DATA.
				if (data) {
					if (!line.equals(".")) {
						continue;
					}
					data = false;
					reply = "250 queued";
				} else if (line.toUpperCase().startsWith("DATA")) {
					data = true;
					reply = "354 go on";
				} else if (line.toUpperCase().startsWith("QUIT")) {
					out.write("221 bye\r\n".getBytes());
					break;
				} else {
					// HELO, MAIL, RCPT and other commands all get a plain success.
					reply = "250 OK";
				}
				out.write((reply + "\r\n").getBytes());
				out.flush();
			}
		}
		return got.toString();
	}

	@Test
	void missingKeyMailsTheAdministrator() throws Exception {
		// No licenceKey.xml is written to the home, so the key update finds no valid key and mails
		// errorMail.
		Server.updateKey(false, new File(Server.getConfDir(), "licenseKey.xml").getAbsolutePath());
		String mail = receive();
		assertTrue(mail.contains("MAIL FROM:<is@example.test>"), mail);
		assertTrue(mail.contains("RCPT TO:<admin@example.test>"), mail);
		assertTrue(mail.contains("Subject: Integration Server has no valid key"), mail);
		assertTrue(mail.contains("shutdown in 30 minutes"), mail);
	}

	@Test
	void serviceErrorMailsTheServiceMailAddress() throws Exception {
		new InvokeState();
		// as InvokeManager makes it for the top service (its constructor is the invoke package's)
		java.lang.reflect.Constructor<ServiceStatus> c = ServiceStatus.class.getDeclaredConstructor();
		c.setAccessible(true);
		ServiceStatus status = c.newInstance();
		status.setTopService(true);
		ErrorManager.processError(new ServiceException("disk full"), null, IDataFactory.create(), status);
		String mail = receive();
		assertTrue(mail.contains("RCPT TO:<dev@example.test>"), mail);
		assertTrue(mail.contains("Subject: ServerError: (com.wm.app.b2b.server.ServiceException: disk full)"), mail);
	}

	@Test
	void unknownCharsetIsRetriedInUtf8() throws Exception {
		// A charset name that the JVM does not know, set only for this test.
		Config.setProperty("watt.server.email.charset", "x-no-such-charset");
		try {
			Server.sendMail("ops@example.test", "Fehler", "Gr\u00fc\u00dfe");
			// the first try breaks off in DATA, as the text can't be encoded; the retry delivers
			String mail = receive();
			// If the first session lacks the "." line that ends the message, the retry is the
			// second session.
			if (!mail.contains("\n.\n")) {
				mail = receive();
			}
			assertTrue(mail.contains("\n.\n"), mail);
			assertTrue(mail.contains("RCPT TO:<ops@example.test>"), mail);
			assertTrue(mail.toLowerCase().contains("charset=utf-8"), mail);
		} finally {
			// The charset is cleared in finally, so the other tests mail in the default one.
			Config.setProperty("watt.server.email.charset", null);
		}
	}
}
