package com.wm.net.mime;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A MIME message being built or read: the JavaMail message, and for a multipart message the
 * multipart that holds its body parts.
 */
public class MimeData {

	/**
	 * All messages built here share this one Session, made from empty properties.
	 */
	private static final Session SESSION = Session.getInstance(new Properties());

	private final MimeMessage message;
	/**
	 * Null until a multipart body is read from a stream or a part is added with multipart set; it
	 * is set after construction, so it is not final.
	 */
	private MimeMultipart multipart;

	public MimeData() {
		this.message = new MimeMessage(SESSION);
	}

	public MimeData(MimeMessage message) {
		this.message = message;
	}

	public MimeMessage getMessage() {
		return message;
	}

	public MimeMultipart getMultipart() {
		return multipart;
	}

	void setMultipart(MimeMultipart multipart) {
		this.multipart = multipart;
	}

	static Session session() {
		return SESSION;
	}
}
