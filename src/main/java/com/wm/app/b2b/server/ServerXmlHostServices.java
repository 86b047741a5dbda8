package com.wm.app.b2b.server;

import com.wm.lang.xml.XmlHostServices;
import com.wm.net.HttpContext;

import java.io.IOException;
import java.io.InputStream;

public class ServerXmlHostServices implements XmlHostServices
{
	public InputStream getInputStream(String url) throws IOException
	{
		// fetch the URL through the session's HTTP context
		HttpContext ctx = Session.getHttpContext(false, null);
		return ctx.get(url);
	}
}
