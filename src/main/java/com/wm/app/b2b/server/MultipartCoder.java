package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The coder of multipart request bodies (form-data, mixed, related): each part becomes a pipeline
 * field named by its form-data name, else its Content-ID, else "part" and its number. A part
 * without a file name whose type is text gives a String, any other part its bytes. Responses are
 * written as the DefaultCoder writes them.
 */
public class MultipartCoder extends DefaultCoder {

	@Override
	public Values decode(InputStream contStream) throws IOException {
		Values values = new Values();
		try {
			MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(contStream, requestContentType()));
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart part = mp.getBodyPart(i);
				String disp[] = part.getHeader("Content-Disposition");
				String id[] = part.getHeader("Content-ID");
				String name = disp != null ? new ContentDisposition(disp[0]).getParameter("name") : null;
				if (name == null && id != null)
					name = id[0].replaceAll("^<|>$", "");
				if (name == null)
					name = "part" + (i + 1);
				if (part.getFileName() == null && part.isMimeType("text/*"))
					values.put(name, String.valueOf(part.getContent()));
				else {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					part.getDataHandler().writeTo(bytes);
					values.put(name, bytes.toByteArray());
				}
			}
		} catch (MessagingException e) {
			throw new IOException(e.toString(), e);
		}
		return values;
	}

	/** The Content-Type of the request being served, with its boundary. */
	private static String requestContentType() {
		InvokeState state = InvokeState.getCurrentState();
		ProtocolInfoIf info = state != null ? state.getProtocolInfoIf() : null;
		HttpHeader hh = info != null ? (HttpHeader) info.getProtocolProperty("Req_Header") : null;
		String type = hh != null ? hh.getFieldValue("Content-Type") : null;
		return type != null ? type : "multipart/mixed";
	}
}
