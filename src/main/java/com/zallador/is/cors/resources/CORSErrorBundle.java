/*
 * Supplies message texts for three error codes, each under two keys: a full "ISS.0152.<code>" key
 * with a fixed message, and a short "152.<code>" key whose text has a {0} placeholder for detail.
 * getContents hands this shared key/message table to the parent bundle class.
 */
package com.zallador.is.cors.resources;

import com.wm.util.B2BListResourceBundle;

/** CORS error messages/keys. <br>
 * 
 */
public class CORSErrorBundle extends B2BListResourceBundle {

	public static final String INVALID_ORIGIN = "8001";

	public static final String INVALID_HEADER = "8002";

	public static final String INVALID_HOST = "8003";

	public static final String INVALID_ORIGIN_KEY = "ISS.0152." + INVALID_ORIGIN;

	public static final String INVALID_HEADER_KEY = "ISS.0152." + INVALID_HEADER;

	public static final String INVALID_HOST_KEY = "ISS.0152." + INVALID_HOST;

	static final Object[][] contents = new Object[][] { { INVALID_ORIGIN_KEY, "Specified Origin is not allowed." }, { INVALID_HEADER_KEY, "Header not supported" },
			{ INVALID_HOST_KEY, "Invalid Host" }, { "152." + INVALID_ORIGIN, "Specified Origin is not allowed : {0}" }, { "152." + INVALID_HEADER, "Header not supported : {0}" },
			{ "152." + INVALID_HOST, "Invalid Host : {0}" } };

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
