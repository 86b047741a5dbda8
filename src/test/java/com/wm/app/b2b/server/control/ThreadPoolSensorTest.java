package com.wm.app.b2b.server.control;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The resource sensors reporting the server pool's free threads and free memory to the controller, and the pool's throttling. */
class ThreadPoolSensorTest {

    /** Keeps the last free percentages the controller passed on, of threads and of memory. */
    static class LastReading extends DefaultControlStrategy {
        /**
         * Written by the controller's thread and read by the test thread.
         */
        volatile String pct;
        volatile String freeMemory;
        LastReading() { super("test strategy"); }
        /**
         * Readings arrive as strings, and data from any other sensor is ignored.
         */
        public void handleSensorData(IData data) throws ControlException {
            String sensor = IDataUtil.getString(data.getCursor(), ServerController.KEY_SENSOR_NAME);
            if (ThreadPoolSensor.SENSOR_NAME.equals(sensor))
                pct = IDataUtil.getString(data.getCursor(), ThreadPoolSensor.KEY_INACTIVE_PERCENTAGE);
            else if ("MEMORY".equals(sensor))
                freeMemory = IDataUtil.getString(data.getCursor(), "FREE_PERCENTAGE");
        }
    }

    /**
     * Polls for at most 200 × 25 ms = 5 s, then asserts, so a timeout shows the last value seen.
     */
    private static void awaitReading(LastReading r, String pct) throws InterruptedException {
        for (int i = 0; i < 200 && !pct.equals(r.pct); i++)
            Thread.sleep(25);
        assertEquals(pct, r.pct);
    }

    @Test
    void sensorsReportBusyThreadsPoolLimitsAndMemory() throws Exception {
        // Set before ThreadManager.init reads them. With a maximum of 4 and 2 threads busy, 50% is
        // free.
        System.setProperty("watt.server.threadPoolMin", "1");
        System.setProperty("watt.server.threadPool", "4");
        System.setProperty(ThreadPoolSensor.WATT_KEY_INTERVAL, "20");
        ThreadManager.init();
        LastReading reading = new LastReading();
        ServerController.getInstance().register(reading);
        ThreadPoolSensor.init(ServerController.getInstance());
        // The sensor can be started only once.
        assertThrows(IllegalStateException.class, () -> ThreadPoolSensor.init(ServerController.getInstance()));
        awaitReading(reading, "100");

        CountDownLatch release = new CountDownLatch(1);
        Runnable busy = () -> {
            // The wait is bounded, so a busy thread ends even if the test fails before release.
            try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        };
        ThreadManager.runTarget(busy);
        ThreadManager.runTarget(busy);
        // 2 of 4 threads busy gives "50".
        awaitReading(reading, "50");

        // lowering the pool's maximum throttles it: with 2 of 2 busy, no thread is left
        ThreadManager.getThreadManagerImpl().stepTo(2);
        assertEquals(2, ThreadManager.getPoolMax());
        // With a maximum of 2 and both threads busy, 0% is free.
        awaitReading(reading, "0");
        // With no thread left, the bounded call throws instead of waiting.
        assertThrows(ISRuntimeException.class, () -> ThreadManager.runTarget(busy, 100));

        release.countDown();
        // Both threads are freed, so "100" shows again under the lowered maximum.
        awaitReading(reading, "100");

        // a suspended pool holds new work back until it is resumed
        ThreadManager.getThreadManagerImpl().suspend();
        CountDownLatch ran = new CountDownLatch(1);
        // Runs on its own thread, because runTarget holds the caller while the pool is suspended.
        Thread caller = new Thread(() -> ThreadManager.runTarget(ran::countDown));
        caller.start();
        assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
        ThreadManager.getThreadManagerImpl().resume();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        caller.join(10000);
        // The pool sensor and pool are stopped before the memory sensor starts.
        ThreadPoolSensor.terminate();
        ThreadManager.shutdown();

        // the memory sensor, started by the scheduler when watt.server.control.runMemorySensor is set
        System.setProperty(MemorySensor.WATT_KEY_MEMORY_WARNING_INTERVAL, "20");
        Scheduler.init();
        MemorySensor.init(ServerController.getInstance());
        for (int i = 0; i < 200 && reading.freeMemory == null; i++)
            Thread.sleep(25);
        int free = Integer.parseInt(reading.freeMemory);
        // A percentage, so it must lie in (0, 100].
        assertTrue(free > 0 && free <= 100, reading.freeMemory);
        MemorySensor.terminate();
        Scheduler.shutdown();
    }
}
