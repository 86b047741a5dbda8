package com.wm.util.tx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TXJobStoreTest {

	/** Reading a job, as the manager's sweep does each pass, leaves its time to live running. */
	@Test
	void readingAJobDoesNotKeepItAlive() throws Exception {
		TXJobStore store = new TXJobStore();
		store.addJob("t1", new TXJob("t1", 50));
		Thread.sleep(100);
		assertTrue(((TXJob) store.getJob("t1")).isExpired());
	}
}
