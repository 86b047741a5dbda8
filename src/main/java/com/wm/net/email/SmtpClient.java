package com.wm.net.email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail message through an SMTP server, with the JavaMail implementation.
 */
public class SmtpClient {

	private final String host;
	private final int port;
	private final int timeout;
	private String charset;
	private String from;
	private String[] to;
	private String subject;
	private String content;
	private String contentType = "text/plain";
	private String transferEncoding;

	/**
	 * @param host    the SMTP server
	 * @param port    its port, or null or empty for 25
	 * @param timeout connection and read timeout in milliseconds; -1 leaves the mail.smtp.timeout
	 *                system property (or no limit)
	 */
	public SmtpClient(String host, String port, int timeout) {
		this.host = host;
		int p = 25;
		if (port != null && port.trim().length() > 0) {
			try {
				p = Integer.parseInt(port.trim());
			} catch (NumberFormatException e) {
				p = 25;
			}
		}
		this.port = p;
		this.timeout = timeout;
	}

	/** The charset of the subject and text; null for the platform default. */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Sets the body.
	 *
	 * @param content          the text
	 * @param contentType      its MIME type, e.g. "text/plain"
	 * @param transferEncoding the Content-Transfer-Encoding, or null to let JavaMail choose
	 * @param charset          the charset of the text, or null for the one set by setCharset
	 */
	public void setContent(String content, String contentType, String transferEncoding, String charset) {
		this.content = content;
		if (contentType != null) {
			this.contentType = contentType;
		}
		this.transferEncoding = transferEncoding;
		if (charset != null) {
			this.charset = charset;
		}
	}

	/** Connects to the server and sends the message. */
	public void send() throws MessagingException {
		if (to == null || to.length == 0) {
			throw new MessagingException("No recipient");
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", Integer.toString(port));
		if (timeout >= 0) {
			props.put("mail.smtp.connectiontimeout", Integer.toString(timeout));
			props.put("mail.smtp.timeout", Integer.toString(timeout));
		} else if (System.getProperty("mail.smtp.timeout") != null) {
			props.put("mail.smtp.timeout", System.getProperty("mail.smtp.timeout"));
			props.put("mail.smtp.connectiontimeout", System.getProperty("mail.smtp.timeout"));
		}
		Session session = Session.getInstance(props);
		MimeMessage msg = new MimeMessage(session);
		if (from != null && from.length() > 0) {
			msg.setFrom(new InternetAddress(from));
		}
		// each entry may itself be a comma-separated list of addresses, as the mail settings hold
		List<InternetAddress> rcpt = new ArrayList<InternetAddress>();
		for (int i = 0; i < to.length; i++) {
			rcpt.addAll(Arrays.asList(InternetAddress.parse(to[i].trim())));
		}
		msg.setRecipients(Message.RecipientType.TO, rcpt.toArray(new InternetAddress[rcpt.size()]));
		if (subject != null) {
			msg.setSubject(subject, charset);
		}
		String type = contentType;
		if (charset != null && type.toLowerCase().indexOf("charset") < 0) {
			type = type + "; charset=" + charset;
		}
		msg.setContent(content == null ? "" : content, type);
		if (transferEncoding != null) {
			msg.setHeader("Content-Transfer-Encoding", transferEncoding);
		}
		msg.setSentDate(new Date());
		msg.saveChanges();
		Transport.send(msg);
	}
}
