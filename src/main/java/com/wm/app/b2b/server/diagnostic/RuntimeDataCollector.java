package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.lic.KeyInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Collects runtime data of the running server for the diagnostic zip: JVM memory, threads and
 * uptime, and a thread dump with lock information and deadlocks.
 */
public class RuntimeDataCollector {

    /**
     * These are zip entry names, so "/" is used on every platform.
     */
    private static final String RUNTIME_FILE = "runtime/RuntimeInfo.txt";
    private static final String THREADDUMP_FILE = "runtime/ThreadDump.txt";

    /**
     * Writes the runtime data: into separate zip entries when zip is true, otherwise appended to
     * out, which is then a ByteArrayOutputStream.
     */
    public static void getRuntimeData(boolean zip, OutputStream out) throws IOException {
        // Runtime info comes first, so in the non-zip case out holds both sections in that order.
        getRuntimeInfo(zip, out);
        getThreadDump(zip, out);
    }

    /**
     * True when the licence key enables publish/subscribe; false when it cannot be read.
     */
    public static boolean isPubSubLicense() {
        try {
            // Any failure reading the licence, not only a missing key, reports false.
            return KeyInfo.getISComponentInfo().isPubSubLicensed();
        } catch (Exception e) {
            return false;
        }
    }

    private static void getRuntimeInfo(boolean zip, OutputStream out) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each section goes to its own buffer, which DiagUtil.write then places in the zip or
        // appends to out.
        PrintWriter writer = new PrintWriter(baos);
        DiagUtil.printHeader(writer, "Runtime Information");

        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        writer.println("JVM");
        writer.println("--------");
        writer.println("Name: " + rt.getVmName() + " " + rt.getVmVersion());
        writer.println("Started: " + DiagUtil.formatDate(rt.getStartTime()));
        writer.println("Uptime (ms): " + rt.getUptime());
        writer.println("Input arguments: " + rt.getInputArguments());
        writer.println();

        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        writer.println("Memory");
        writer.println("--------");
        printUsage(writer, "Heap", mem.getHeapMemoryUsage());
        printUsage(writer, "Non-heap", mem.getNonHeapMemoryUsage());
        Runtime runtime = Runtime.getRuntime();
        writer.println("Free memory: " + runtime.freeMemory());
        writer.println("Total memory: " + runtime.totalMemory());
        writer.println("Max memory: " + runtime.maxMemory());
        writer.println();

        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        writer.println("Operating System");
        writer.println("--------");
        writer.println("Name: " + os.getName() + " " + os.getVersion() + " (" + os.getArch() + ")");
        writer.println("Processors: " + os.getAvailableProcessors());
        // A negative value means the platform gives no load average.
        writer.println("System load average: " + os.getSystemLoadAverage());
        writer.println();

        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        writer.println("Threads");
        writer.println("--------");
        writer.println("Live threads: " + threads.getThreadCount());
        writer.println("Daemon threads: " + threads.getDaemonThreadCount());
        writer.println("Peak threads: " + threads.getPeakThreadCount());
        writer.println("Started threads: " + threads.getTotalStartedThreadCount());
        writer.println();

        writer.println("Server");
        writer.println("--------");
        writer.println("Home: " + Server.getHomeDir());
        writer.println("Shutting down: " + Server.isShuttingDown());
        writer.println("Publish/subscribe licensed: " + isPubSubLicense());
        // PrintWriter buffers internally, so without this flush baos could be short or empty.
        writer.flush();
        DiagUtil.write(zip, out, baos, RUNTIME_FILE);
    }

    private static void printUsage(PrintWriter writer, String name, MemoryUsage usage) {
        // A max of -1 means the pool has no defined limit.
        writer.println(name + ": init=" + usage.getInit() + ", used=" + usage.getUsed()
            + ", committed=" + usage.getCommitted() + ", max=" + usage.getMax());
    }

    private static void getThreadDump(boolean zip, OutputStream out) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(baos);
        DiagUtil.printHeader(writer, "Thread Dump");

        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        ThreadDumper dumper = new LockInfoThreadDumper();
        // init receives the MXBean before any other dumper call.
        dumper.init(mxBean);
        writer.println(dumper.getDumpHeader());
        ThreadInfo[] infos = dumper.getThreadInfo(mxBean.getAllThreadIds());
        if (infos != null) {
            for (ThreadInfo info : infos) {
                // a thread may have ended between listing the ids and reading its info
                if (info != null) {
                    writer.print(dumper.getThreadHeader(info));
                    writer.print(dumper.getStackTrace(info));
                }
            }
        }
        String deadlocks = dumper.getDeadlocks();
        // The deadlock section is printed only when the dumper found some.
        if (deadlocks != null && deadlocks.length() > 0) {
            writer.println();
            writer.println(deadlocks);
        }
        writer.flush();
        DiagUtil.write(zip, out, baos, THREADDUMP_FILE);
    }
}
