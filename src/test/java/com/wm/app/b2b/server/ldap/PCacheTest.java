package com.wm.app.b2b.server.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Drives the PCache main with keys on standard input and reads the statistics it prints.
 */
class PCacheTest {

	/** Runs main on the keys and returns its output. */
	private static String runMain(String keys, String... args) throws Exception {
		// Both streams are saved first and always restored, so later tests do not read from or
		// print into this run's buffers.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(keys.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			PCache.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// Decoded as UTF-8 to match the PrintStream above.
		return buf.toString("UTF-8");
	}

	/**
	 * Main may print a label more than once, so the number after its last "label: " is the final
	 * count; -1 when the label never appears.
	 */
	private static int last(String output, String label) {
		Matcher m = Pattern.compile(label + ": (\\d+)").matcher(output);
		int value = -1;
		while (m.find())
			value = Integer.parseInt(m.group(1));
		return value;
	}

	@Test
	void mainEvictsByRecencyOrByFrequency() throws Exception {
		// "a" is read three times before the cache of two fills with b, c and d, then read again
		String keys = "a\na\na\nb\nc\nd\na\n";

		// With room for two: a misses, a and a hit, b and c miss (c evicts a), d evicts b, a
		// misses and evicts c, giving 2 hits, 5 misses and 3 replacements.
		String lru = runMain(keys, "-s", "2", "-t", "0", "-");
		assertEquals(2, last(lru, "Hits"));
		assertEquals(5, last(lru, "Misses"));
		assertEquals(3, last(lru, "Replacements"));
		String[] lines = lru.trim().split("\n");
		assertEquals("4", lines[lines.length - 1].trim());

		// By frequency, c evicts b (used once, a three times), d evicts c, and a still hits,
		// giving 3 hits, 4 misses and 2 replacements.
		String lfu = runMain(keys, "-lfu", "-s", "2", "-t", "0", "-");
		assertEquals(3, last(lfu, "Hits"));
		assertEquals(4, last(lfu, "Misses"));
		assertEquals(2, last(lfu, "Replacements"));
	}

	@Test
	void replacingOrShrinkingKeepsTheCacheWithinCapacity() {
		// "a" is put twice, then b, c and d fill the cache of two
		LRUCache lru = new LRUCache(2);
		for (String k : new String[] { "a", "a", "b", "c", "d" })
			lru.put(k, k);
		// The repeated "a" takes one slot; c evicts a, then d evicts b.
		assertEquals(2, lru.gMap.size());
		assertNull(lru.get("b"));
		assertEquals("d", lru.get("d"));

		LFUCache lfu = new LFUCache(4);
		for (String k : new String[] { "a", "b", "c" })
			lfu.put(k, k);
		// Shrinking must drop entries from both gMap and the count that size() reports.
		lfu.setCapacity(1);
		assertEquals(1, lfu.gMap.size());
		assertEquals(1, lfu.size());
	}
}
