package com.wm.app.b2b.server.diagnostic;

import com.wm.util.Strings;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.Properties;

/**
 * Subclasses supply header, stack and deadlock text; the shared formatting here keeps all dumps in
 * one layout.
 */
public abstract class ThreadDumper {

    public abstract void init(ThreadMXBean mxBean);

    public abstract String getDumpHeader();

    public abstract String getStackTrace(ThreadInfo tInfo);

    public abstract String getDeadlocks();

    public abstract ThreadInfo[] getThreadInfo(long[] ids);

    protected ThreadMXBean mxBean;

    /**
     * Outputs thread dump header to StringBuffer. This would be common across
     * all dumper implementors of this class.
     *
     * @param buffer
     */
    public void getDumpHeader(StringBuffer buffer) {
        // Any of these properties may be absent, in which case StringBuffer.append writes the text
        // "null" instead of failing.
        Properties props = System.getProperties();

        String jvmName = props.getProperty("java.vm.name");
        String jvmBuildVersion = props.getProperty("java.vm.version");
        String javaBuildInfo = props.getProperty("java.vm.info");

        buffer.append("\nIntegration Server thread dump ");
        buffer.append(jvmName).append(" (");
        buffer.append(jvmBuildVersion).append(' ');
        buffer.append(javaBuildInfo).append("):\n");

        buffer.append(new Date()).append('\n');
    }

    /**
     * Returns the thread header. This would be common across
     * all dumper implementors of this class.
     *
     * @param tInfo
     */
    public String getThreadHeader(ThreadInfo tInfo) {
        // The leading newline separates this thread from the previous one's stack trace in the
        // combined dump.
        StringBuffer buffer = new StringBuffer();

        buffer.append("\n\"").append(tInfo.getThreadName()).append("\"");
        buffer.append(" Id=").append(tInfo.getThreadId());
        buffer.append(" in ").append(tInfo.getThreadState());

        if (tInfo.isSuspended()) {
            buffer.append(" (suspended)");
        }
        if (tInfo.isInNative()) {
            buffer.append(" (running in native)");
        }
        buffer.append("\n");
        return buffer.toString();
    }

    /**
     * Returns object and classname using "<0xID> (a className)"
     * format. This would be common across all dumper implementors of this class.
     *
     * @param str
     */
    protected static String formatLockName(String str) {
        StringBuffer out = new StringBuffer();
        // Expects the default Object.toString form "className@hexHash"; with no '@' indexOf
        // returns -1 and substring(0, -1) throws.
        int idx = str.indexOf('@');
        String classNm = str.substring(0, idx);
        String objId = str.substring(idx + 1);
        // The hash part is left-padded with zeros to 8 characters, so "Foo@1a2b" becomes
        // "<0x00001a2b> (a Foo)".
        out.append('<').append("0x").append(Strings.lpad(objId, '0', 8)).append('>');
        out.append(" (a ").append(classNm).append(')');
        return out.toString();
    }

}
