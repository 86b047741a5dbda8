package com.wm.app.store;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.driver.data.fs.FSData;

/** Local transient stores: persistent message stores and simple queues, delivery to a listener. */
class TransientStoreTest {

	@TempDir
	Path dir;

	/**
	 * Each open uses the same Store path under dir, so a second open in one test reopens the data
	 * the first wrote.
	 */
	private TransientStoreFactory open() throws Exception {
		Properties p = new Properties();
		p.setProperty(FSData.KEY_DBNAME, new File(dir.toFile(), "Store").getPath());
		TransientStoreFactory f = TransientStoreFactory.create(p, ITSFactory.PERSISTENT);
		f.start();
		return f;
	}

	@Test
	void persistentStoreKeepsUnackedMessagesAndQueueOrderAcrossReopen() throws Exception {
		TransientStoreFactory f = open();
		IConsumer c = f.createEndpoint("EP").createConsumer("C", IEndPoint.CLIENT_ACKNOWLEDGE);
		IMessageStore ms = c.createMessageStore("MS", IEndPoint.CLIENT_ACKNOWLEDGE);
		ms.persist("m1", 1, "first");
		ms.persist("m2", 2, "second");
		// Endpoint ids are unique within a factory.
		assertThrows(TSException.class, () -> f.createEndpoint("EP"), "duplicate endpoint id");
		assertEquals("first", ms.nextMessage(1000));
		ms.ackMessage("m1");
		// m1 is acked and m2 only delivered, so after reopening only m2 remains.
		assertEquals("second", ms.nextMessage(1000)); // delivered, not acknowledged

		ISimpleQueue q = f.createSimpleQueue("Q", ITSFactory.PERSISTENT);
		q.createSimpleQueueProducer().put(new Object[] { "a", "b" });
		// Stopped and closed before the same store is opened again.
		f.stop();
		f.close();

		TransientStoreFactory g = open();
		try {
			IMessageStore again = g.getEndpoint("EP").getConsumer("C").getMessageStore("MS");
			assertEquals("second", again.peekMessage("m2"), "an unacknowledged message is kept");
			assertNull(again.peekMessage("m1"));
			again.ackMessage("m2");
			assertTrue(again.isEmpty());

			ISimpleQueue q2 = g.getSimpleQueue("Q");
			assertEquals(2, q2.size());
			ISimpleQueueConsumer qc = q2.createSimpleQueueConsumer();
			assertEquals("a", qc.get());
			assertEquals("b", qc.get());
			assertThrows(TSException.class, () -> g.getSimpleQueue("nope"));
		} finally {
			g.close();
		}
	}

	/** An at-least-once queue reopened with unacknowledged messages hands each out once. */
	@Test
	void atLeastOnceQueueDeliversEachMessageOnceAfterReopen() throws Exception {
		TransientStoreFactory f = open();
		f.createSimpleQueue("Q", 2).createSimpleQueueProducer().put(new Object[] { "a", "b" });
		f.stop();
		f.close();
		TransientStoreFactory g = open();
		try {
			ISimpleQueue q = g.getSimpleQueue("Q");
			q.createSimpleQueueProducer().put("c");
			ISimpleQueueConsumer qc = q.createSimpleQueueConsumer();
			// Taken in any order and then sorted, because the test does not fix the order of the
			// redelivered a and b against the new c.
			Object[] got = { qc.get(), qc.get(), qc.get() };
			java.util.Arrays.sort(got);
			assertArrayEquals(new Object[] { "a", "b", "c" }, got);
			assertNull(qc.get(), "nothing new before the ack");
		} finally {
			g.close();
		}
	}

	/** A listener whose data was taken before its notice came out is told of the next data. */
	@Test
	void notifyListenerWaitsForNextDataWhenItsDataWasTaken() throws Exception {
		TransientStoreFactory f = open();
		try {
			java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1), go = new java.util.concurrent.CountDownLatch(1);
			ISimpleQueue first = f.createSimpleQueue("Q1", ITSFactory.PERSISTENT);
			// The first queue's listener blocks on go, keeping its notice in progress while Q2's
			// data is put and taken.
			first.registerNotify(o -> { busy.countDown(); try { go.await(); } catch (InterruptedException e) { } });
			first.createSimpleQueueProducer().put("hold");
			assertTrue(busy.await(10, TimeUnit.SECONDS));
			ISimpleQueue q = f.createSimpleQueue("Q2", ITSFactory.PERSISTENT);
			BlockingQueue<Object> told = new ArrayBlockingQueue<>(10);
			q.registerNotify(told::add);
			ISimpleQueueProducer p = q.createSimpleQueueProducer();
			p.put("x");
			// x is taken before Q2's notice can come out.
			assertEquals("x", q.createSimpleQueueConsumer().get());
			java.util.concurrent.CountDownLatch after = new java.util.concurrent.CountDownLatch(1);
			first.registerNotify(o -> after.countDown()); // its notice comes out after that of Q2
			go.countDown();
			assertTrue(after.await(10, TimeUnit.SECONDS));
			p.put("y");
			// The notice for y must name Q2 itself, even though its earlier data was gone.
			assertSame(q, told.poll(10, TimeUnit.SECONDS));
		} finally {
			f.close();
		}
	}

	/** The Broker reader's wait on its empty queue: each wait takes its time, not only the first. */
	@Test
	void aWaitOnAnEmptySimpleQueueStillWaitsAfterATimeout() throws Exception {
		TransientStoreFactory f = open();
		try {
			ISimpleQueueConsumer qc = f.createSimpleQueue("Q", ITSFactory.PERSISTENT).createSimpleQueueConsumer();
			// Run twice, because the second wait must block as long as the first.
			for (int i = 0; i < 2; i++) {
				long t = System.currentTimeMillis();
				assertEquals(0, qc.getWait(1, 300).length);
				// 250 rather than 300 leaves room for timer granularity.
				assertTrue(System.currentTimeMillis() - t >= 250, "wait " + i + " returned at once");
			}
		} finally {
			f.close();
		}
	}

	@Test
	void listenerReceivesPersistedMessagesAndNackRedelivers() throws Exception {
		TransientStoreFactory f = open();
		try {
			IMessageStore ms = f.createEndpoint("EP").createConsumer("C", IEndPoint.CLIENT_ACKNOWLEDGE)
					.createMessageStore("MS", IEndPoint.CLIENT_ACKNOWLEDGE);
			BlockingQueue<Object> got = new ArrayBlockingQueue<>(10);
			// An array, so the lambda can change a count it captures.
			int[] calls = { 0 };
			ms.setListener((msg, state, cb) -> {
				got.add(msg);
				// The first delivery is nacked and the second acked, so the same message arrives
				// twice.
				if (calls[0]++ == 0)
					cb.nackMessage();
				else
					cb.ackMessage();
				return true;
			});
			ms.persist("m1", 1, "doc");
			assertEquals("doc", got.poll(10, TimeUnit.SECONDS));
			assertEquals("doc", got.poll(10, TimeUnit.SECONDS), "a nacked message comes again");
			// Polls for up to 100 × 50 ms = 5 s for the ack to empty the store.
			for (int i = 0; i < 100 && !ms.isEmpty(); i++)
				Thread.sleep(50);
			assertTrue(ms.isEmpty());
		} finally {
			f.close();
		}
	}
}
