package com.wm.app.b2b.server.util.tspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** Reservations for streams of unknown size. */
class ReservationUtilTest {

	/** A stream at or below the threshold gets no reservation, and its caller can still read all of it. */
	@Test
	void aSmallStreamIsLeftToItsCallerWhole() throws Exception {
		InputStream in = new ByteArrayInputStream("<order id=\"7\"/>".getBytes("UTF-8"));
		assertNull(ReservationUtil.createReservation(in, 100));
		assertEquals("<order id=\"7\"/>", new String(in.readAllBytes(), "UTF-8"));
	}
}
