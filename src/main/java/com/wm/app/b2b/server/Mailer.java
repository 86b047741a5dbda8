/*
 * Sends one plain-text email over SMTP and can run as a Runnable. run goes through sendMail to
 * mailto, which checks its inputs, builds an SmtpClient with the configured charset and sends.
 * When that send fails and the charset is not utf-8, it builds and sends once more with utf-8.
 * sendMail swallows every exception and always ends by calling
 * Scheduler.cron.interruptAndReschedule, whether or not the mail went out.
 */
package com.wm.app.b2b.server;

import com.wm.net.email.SmtpClient;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * Runnable class that opens an smtp channel and mails
 * a plain-text message.
 */
public class Mailer implements Runnable {

    public static final int MAILER0001 = 1;
    public static final int MAILER0002 = 2;
    public static final int MAILER0003 = 3;

    String smtp;
    String to;
    String from;
    String subject;
    String msg;
    /**
     * Null unless the six-argument constructor supplies one; it is handed unchanged to SmtpClient.
     */
    String port = null;

    /**
     * Create a new Mailer instance.
     */
    public Mailer(String smtp, String to, String from, String subject, String msg) {
	this(smtp, null, to, from, subject, msg);
    }

    public Mailer(String smtp, String port, String to, String from, String subject, String msg) {
	this.smtp = smtp;
	this.to = to;
	this.from = from;
	this.subject = subject;
	this.msg = msg;
	this.port = port;
    }

    /**
     * Run method for thread.
     */
    public void run() {
	sendMail();
    }

    /**
     * Send the mail message specifed by msg.
     */
    protected void sendMail() {
	try {
	    mailto(smtp, port, to, from, subject, msg);
	}
	catch(Exception e) {
	    return;
	}
	finally {
	    Scheduler.cron.interruptAndReschedule(null);
	}
    }

    /**
     * Same as sendMail, but the message is addressed to every entry of toList at once.
     */
    protected void sendMail(String[] toList){
	try {
	    mailto(smtp, port, toList, from, subject, msg);
	}
	catch(Exception e) {
	    return;
	}
	finally {
	    Scheduler.cron.interruptAndReschedule(null);
	}
    }

    void mailto(String smtp, String port, String to, String from, String subject, String msg) {
	// Wraps a single address in a one-element array so both paths share one send routine.
	String[] tolist = { to };
	mailto(smtp, port, tolist, from, subject, msg);
    }

    private final SmtpClient makeSmtpClient(String smtp, String port, String from, String[] to, String subject, String msg, String charset) throws Exception {
        // Stays -1 whenever mail.smtp.timeout is set, whatever its value.
        int timeout = -1;

        // we only want a default timeout (15 seconds) if there
        // is no mail.smtp.timeout system property set
        if (System.getProperty("mail.smtp.timeout") == null) {
            timeout = 15000;
        }

	SmtpClient smtpClient = new SmtpClient(smtp, port, timeout);
	smtpClient.setCharset(charset);
	smtpClient.setFrom(from);
	smtpClient.setTo(to);
	smtpClient.setSubject(subject);
	// The charset is given both to the client and to the plain-text content.
	smtpClient.setContent(msg, "text/plain", null, charset);
	return smtpClient;
    }

    void mailto(String smtp, String port, String[] to, String from, String subject, String msg) {

        String charset = Config.getProperty("watt.server.email.charset");

	// A missing server is only a debug-level message, while a missing or empty recipient list is
	// logged as an error.
	if(smtp == null) {
	    JournalLogger.logDebugPlus(3, 1, 56);
	    return;
	}
	if(to == null || to.length == 0) {
	    JournalLogger.logError(2, 56);
	    return;
	}

	try {
	    SmtpClient smtpClient = makeSmtpClient(smtp, port, from, to, subject, msg, charset);
	    smtpClient.send();
	}
	catch(Exception e) {
	    // A null charset also takes this path, since equalsIgnoreCase(null) is false, so the retry
	    // uses utf-8 explicitly.
	    if(!"utf-8".equalsIgnoreCase(charset)) {
		try {
		    SmtpClient smtpClient = makeSmtpClient(smtp, port, from, to, subject, msg, "utf-8");
		    smtpClient.send();
		    // Logged only after the utf-8 retry succeeds; if the retry fails, its own message is
		    // logged instead of the first one.
		    JournalLogger.logDebugPlus(1, 2, 77, charset, "utf-8");
		}
		catch(Exception f) {
		    JournalLogger.log(3, 56, f.getMessage());
		}
	    }
	    else {
		JournalLogger.log(3, 56, e.getMessage());
	    }
	}
    }	
}
