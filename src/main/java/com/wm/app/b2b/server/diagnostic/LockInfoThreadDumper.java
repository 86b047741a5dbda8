package com.wm.app.b2b.server.diagnostic;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread dumper for Java version >= 1.6
 *
 * <P>Most of the methods will be extended from <code>ThreadDumper</code>; we'll
 * specialize the methods to use Java 6 specific features. 
 */
public class LockInfoThreadDumper extends ThreadDumper {
    /**
     * Cached once in init, so every later call uses the same capability flags without querying the
     * bean again.
     */
    boolean monUsageSupported; 
    boolean synchUsageSupported;
 
    /**
     * Initialize variables needed for the thread dump; must be done before
     * anything else.
     * 
     * @param mxBean
     */
    @Override
    public void init(ThreadMXBean mxBean) { 
        this.mxBean = mxBean;
        // store support values in vars local to this class
        monUsageSupported   = mxBean.isObjectMonitorUsageSupported();
        synchUsageSupported = mxBean.isSynchronizerUsageSupported();    
    }
    
    /**
     * A method to add any information from this class about itself to the dump.
     */
    @Override
    public String getDumpHeader() {
        StringBuffer buffer = new StringBuffer();
        getDumpHeader(buffer);
        // Queries the bean directly, so this works even before init has set the cached flags, but
        // mxBean must already be set.
        if (!mxBean.isObjectMonitorUsageSupported()) {
            buffer.append("This JVM does not report Object Monitor usage.\n");    
        }    
        if (!mxBean.isSynchronizerUsageSupported()) {
            buffer.append("This JVM does not report Synchronizer usage.\n");
        }  
        return buffer.toString();
    }
    
    /**
     * Get the thread dump for this instance of the Thread Dumper.
     * 
     * @param tInfo
     */
    @Override
    public String getStackTrace(ThreadInfo tInfo) { 
        StringBuffer buffer = new StringBuffer();
        getLockedSynchronizers(buffer, tInfo, synchUsageSupported);
        
        // monitors locked by the thread
        MonitorInfo[] mons = null;
        // mons is walked in the order the bean returns it; the merge below assumes monitors are
        // ordered by stack depth, matching frames.
        int monsIdx     = -1;  // current index of the mons
        int lockMonDepth = -1; // record what level the next locked monitor lives at 
        if (monUsageSupported) {
            mons = tInfo.getLockedMonitors();
            // lockMonDepth stays -1 when no monitors are held, and -1 never equals a frame index,
            // so the loop prints no monitors.
            if (mons.length > 0) {
                monsIdx++;
                lockMonDepth = mons[monsIdx].getLockedStackDepth();
            }
        }
        
        // iterate the inner stack trace 
        StackTraceElement[] frames = tInfo.getStackTrace();
        for (int i = 0; i < frames.length; i++) {
            // print the stack dump for this part
            buffer.append("\tat " ).append(frames[i].toString()).append('\n');
            // if this stack element is an issue, print the associated locking information.
            if (i == 0 && tInfo.getLockName() != null) {
                buffer.append(getBlockingThread(tInfo));        
            } 
            if (monUsageSupported) {
                // print all locked monitors at this level (if any)
                while (lockMonDepth == i) {
                    buffer.append("\t- locked ");
                    buffer.append(formatLockName(mons[monsIdx].toString())).append('\n');   
                    // read the next mon at this level (if any)
                    monsIdx++;
                    if (monsIdx < mons.length) {
                        lockMonDepth = mons[monsIdx].getLockedStackDepth();
                    } else {
                        lockMonDepth = -1; // exit if no more
                    }
                }                    
            }
            
        } // for
        return buffer.toString();    
    }
    
    /**
     * Get info on the given threads, including locked monitors and
     * synchronizers where supported.
     * 
     * @param tIds
     */
    @Override
    public ThreadInfo[] getThreadInfo(long[] tIds) {
        return mxBean.getThreadInfo(tIds, monUsageSupported, synchUsageSupported);
    }
    
    /**
     * Get dump specific information about thread deadlocks, if any.
     */
    @Override
    public String getDeadlocks() {
        StringBuffer buffer = new StringBuffer();
        // Gated on synchronizer support because findDeadlockedThreads also covers ownable
        // synchronizers, which requires that support.
        if (synchUsageSupported) {
            long[] tids = mxBean.findDeadlockedThreads();
            if (tids != null && tids.length > 0) {      
                buffer.append("\n\n----- Deadlocked Threads -----\n\n");       
                for (long tid : tids) {
                    // A deadlocked thread could exit before this lookup, in which case
                    // getThreadInfo returns null.
                    ThreadInfo tInfo = mxBean.getThreadInfo(tid);
                    buffer.append("\"").append(tInfo.getThreadName()).append("\""); 
                    buffer.append(" Id=").append(tInfo.getThreadId()).append('\n');
                } 
            }
        }
        return buffer.toString();
    }
    
    // --- help methods ---
    
    /**
     * Check for locked ownable synchronizers and print out the results.
     * 
     * @param buffer
     * @param tInfo
     * @param synchUsageSupported
     */
    private static void getLockedSynchronizers(StringBuffer buffer, ThreadInfo tInfo, boolean synchUsageSupported) {
        if (synchUsageSupported) {
            LockInfo[] syncs = tInfo.getLockedSynchronizers();
            for (LockInfo sync : syncs) {
                buffer.append("- locked ").append(formatLockName(sync.toString())).append('\n');
            } 
        }                         
    }
    
    /**
     * Get details on this thread's blocking thread (if any).
     * 
     * @param tInfo
     */
    private static String getBlockingThread(ThreadInfo tInfo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\t- waiting on "); 
        buffer.append(formatLockName(tInfo.getLockName()));
        // -1 means no thread owns the lock, so no owner is printed.
        if (tInfo.getLockOwnerId() !=-1L) {
            buffer.append(" owned by thread=\"").append(tInfo.getLockOwnerName());
            buffer.append("\" Id=").append(tInfo.getLockOwnerId());                       
        }
        buffer.append('\n');   
        return buffer.toString();
    }
}
