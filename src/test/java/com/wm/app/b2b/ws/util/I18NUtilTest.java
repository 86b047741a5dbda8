package com.wm.app.b2b.ws.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class I18NUtilTest {

	/** Formatting a double, with or without a pattern, leaves integer formatting and parsing as they were. */
	@Test
	void doubleFormattingLeavesIntegerFormattingAlone() throws Exception {
		String seven = I18NUtil.formatNumber(7);
		I18NUtil.formatNumber(2.5);
		assertEquals(seven, I18NUtil.formatNumber(7));
		I18NUtil.formatNumber(2.5, "0.0%");
		assertEquals(seven, I18NUtil.formatNumber(7L));
		assertEquals(7, I18NUtil.parseInt(seven));
	}

	/** A date formatted with a pattern leaves the default pattern of later calls as it was. */
	@Test
	void datePatternLeavesTheDefaultPatternAlone() {
		java.util.Date now = new java.util.Date();
		String plain = I18NUtil.formatDate(now);
		assertEquals(new java.text.SimpleDateFormat("yyyy").format(now), I18NUtil.formatDate(now, "yyyy"));
		assertEquals(plain, I18NUtil.formatDate(now));
	}
}
