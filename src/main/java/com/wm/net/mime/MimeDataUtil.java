package com.wm.net.mime;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;

/**
 * Builds and writes MIME messages (MimeData): a message from a stream or from its headers, body
 * parts added to it, and the whole message as a stream.
 */
public class MimeDataUtil {

	private MimeDataUtil() {
	}

	/**
	 * Makes a MIME message.
	 *
	 * @param input       a stream holding a whole MIME message to read, or null for a new one
	 * @param contentType for a new message, its Content-Type when the headers give none
	 * @param headers     header fields (name to text) to set on the message, or null
	 * @return the MimeData
	 */
	public static Object createMimeMessage(InputStream input, String contentType, IData headers) throws MimeDataException {
		try {
			MimeData md;
			// A stream is parsed as a whole message, headers and body; contentType is then not
			// used.
			if (input != null) {
				md = new MimeData(new MimeMessage(MimeData.session(), input));
				// Reading the content now lets later addBodyPart calls add parts to the multipart
				// parsed from the stream instead of starting a new one.
				Object content = md.getMessage().getContent();
				if (content instanceof MimeMultipart) {
					md.setMultipart((MimeMultipart) content);
				}
			} else {
				md = new MimeData();
				if (contentType != null) {
					md.getMessage().setHeader("Content-Type", contentType);
				}
			}
			// The given headers are set last, so they replace parsed headers and the contentType
			// argument, Content-Type included.
			setHeaders(md.getMessage(), headers);
			return md;
		} catch (IOException e) {
			throw new MimeDataException("Cannot read the MIME message: " + e.getMessage(), e);
		} catch (MessagingException e) {
			throw new MimeDataException("Cannot create the MIME message: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds a body part with the stream's content.
	 *
	 * @param md          the message
	 * @param content     the content of the part
	 * @param contentType the Content-Type of the part, or null for the one in the headers (or
	 *                    application/octet-stream)
	 * @param encoding    the Content-Transfer-Encoding, or null to let JavaMail choose
	 * @param partName    the file name of the part, or null
	 * @param multipart   true to add the part to a multipart body (created with the message's
	 *                    multipart subtype if there is none yet); false to make the content the
	 *                    whole body of the message
	 * @param setHeaders  true to set the given header fields on the part
	 * @param headers     header fields of the part, or null
	 * @param attachment  true to mark the part as an attachment (Content-Disposition)
	 */
	public static void addBodyPart(MimeData md, InputStream content, String contentType, String encoding,
			String partName, boolean multipart, boolean setHeaders, IData headers, boolean attachment)
			throws MimeDataException {
		try {
			// The whole stream is read into memory; a null stream gives an empty part.
			byte[] bytes = readAll(content);
			MimeBodyPart part = new MimeBodyPart();
			// Precedence: the argument, then a Content-Type entry in headers (name matched
			// ignoring case), then application/octet-stream.
			String type = contentType;
			if (type == null && headers != null) {
				type = headerValue(headers, "Content-Type");
			}
			if (type == null) {
				type = "application/octet-stream";
			}
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, type)));
			part.setHeader("Content-Type", type);
			if (setHeaders) {
				// Runs after Content-Type is set, so a Content-Type entry here replaces it; the
				// encoding and file name below then replace their header entries.
				setHeaders(part, headers);
			}
			if (encoding != null) {
				part.setHeader("Content-Transfer-Encoding", encoding);
			}
			if (partName != null) {
				part.setFileName(partName);
			}
			// A Content-Disposition already present, from the headers or from setFileName, is kept
			// as it is.
			if (attachment && part.getHeader("Content-Disposition") == null) {
				part.setDisposition(MimeBodyPart.ATTACHMENT);
			}
			MimeMessage msg = md.getMessage();
			if (multipart) {
				MimeMultipart mp = md.getMultipart();
				// The first multipart part creates the multipart; later calls add to the same one.
				if (mp == null) {
					// the multipart keeps the message's own subtype (form-data, related, ...)
					mp = new MimeMultipart(subtype(msg.getHeader("Content-Type", null)));
					md.setMultipart(mp);
				}
				mp.addBodyPart(part);
				// Set again after each addition so the message body holds the whole multipart.
				msg.setContent(mp);
			} else {
				// The bytes become the whole message body, replacing any earlier one; Content-Type
				// and encoding are copied to the message header.
				msg.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, type)));
				msg.setHeader("Content-Type", type);
				if (encoding != null) {
					msg.setHeader("Content-Transfer-Encoding", encoding);
				}
			}
		} catch (IOException e) {
			throw new MimeDataException("Cannot read the body part content: " + e.getMessage(), e);
		} catch (MessagingException e) {
			throw new MimeDataException("Cannot add the body part: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the message out and returns it as a stream.
	 *
	 * @param md              the message
	 * @param suppressHeaders header fields to leave out, or null
	 * @param includeHeaders  true to start with the message header, false for the body only
	 */
	public static InputStream getEnvelopeStream(MimeData md, String[] suppressHeaders, boolean includeHeaders)
			throws MimeDataException {
		try {
			MimeMessage msg = md.getMessage();
			// saveChanges brings the headers up to date with the content and adds Message-ID and
			// MIME-Version, which the header branch removes again.
			msg.saveChanges();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!includeHeaders) {
				// Body only: what the message's DataHandler writes, with no header lines.
				msg.getDataHandler().writeTo(out);
			} else {
				// Removed after saveChanges so the written header has neither field.
				msg.removeHeader("Message-ID");
				msg.removeHeader("MIME-Version");
				// A null suppressHeaders writes every remaining header.
				msg.writeTo(out, suppressHeaders);
			}
			// The message is held in memory twice here: in the buffer and in the copy the returned
			// stream reads.
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			throw new MimeDataException("Cannot write the MIME message: " + e.getMessage(), e);
		} catch (MessagingException e) {
			throw new MimeDataException("Cannot write the MIME message: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets every entry with a non-null key and value, using the value's toString; setHeader
	 * replaces a field of the same name, so of two keys naming one field the later wins.
	 */
	private static void setHeaders(javax.mail.Part part, IData headers) throws MessagingException {
		if (headers == null) {
			return;
		}
		IDataCursor c = headers.getCursor();
		try {
			while (c.next()) {
				Object v = c.getValue();
				if (c.getKey() != null && v != null) {
					part.setHeader(c.getKey(), v.toString());
				}
			}
		} finally {
			// Destroyed even when setHeader fails.
			c.destroy();
		}
	}

	/**
	 * The first entry whose key equals name ignoring case and whose value is not null; null when
	 * there is none.
	 */
	private static String headerValue(IData headers, String name) {
		IDataCursor c = headers.getCursor();
		try {
			while (c.next()) {
				if (name.equalsIgnoreCase(c.getKey()) && c.getValue() != null) {
					return c.getValue().toString();
				}
			}
		} finally {
			c.destroy();
		}
		return null;
	}

	/**
	 * "multipart/related; type=..." gives "related"; a null, non-multipart or unparseable type
	 * gives "mixed".
	 */
	private static String subtype(String contentType) {
		if (contentType == null) {
			return "mixed";
		}
		try {
			ContentType ct = new ContentType(contentType);
			return "multipart".equalsIgnoreCase(ct.getPrimaryType()) ? ct.getSubType() : "mixed";
		} catch (ParseException e) {
			return "mixed";
		}
	}

	/**
	 * Reads to the end of the stream, which is left open.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
