/*
 * Runs a native callback on its own daemon thread with a chosen stack size and priority, and keeps
 * a static table of frame pointers for each thread. start creates the thread and stores the
 * callback handle, which run passes to NNG.callFunctor. A priority set before the callback begins
 * is only stored, and run applies it once the thread's Process tid is known. SaveFramePointer
 * records a value for the calling thread, and GetFramePointers returns the saved values of threads
 * still alive.
 */
package com.cyvotor.igo.javaclient;

import android.os.Process;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class NNGThread implements Runnable {
    private static final String logname = "NNGThread";
    /**
     * Keyed by Java thread id, not by the Process tid; every access locks on the map itself.
     */
    static Map<Long, Integer> framePointers = new HashMap<>();
    private long mCallback = 0;
    private int mTid = -1;
    private long mStackSize = 0;
    private int mPriority = 0;
    private boolean mRunningCallback = false;
    private Thread mThread = null;
    private String mName = "iGO daemon";

    public NNGThread(long stackSize) {
        this.mStackSize = stackSize;
    }

    /**
     * Synchronized so two concurrent calls cannot both see no live thread and create two; a
     * finished thread is replaced, so the object can be started again.
     */
    public synchronized void start(long callback) {
        if (this.mThread == null || !this.mThread.isAlive()) {
            this.mThread = new Thread(null, this, this.mName, this.mStackSize);
            this.mThread.setDaemon(true);
            // Set before Thread.start, which makes the value visible to run on the new thread.
            this.mCallback = callback;
            this.mThread.start();
            return;
        }
        DebugLogger.D2(logname, "Error: someone was trying to start a thread that is already running.");
    }

    public void run() {
        // A callback of 0 or -1 counts as none, so the thread ends at once.
        if (!(this.mCallback == 0 || this.mCallback == -1)) {
            this.mTid = Process.myTid();
            this.mRunningCallback = true;
            // Applies the priority stored by any earlier setThreadPriority call, now that mTid is
            // set and mRunningCallback is true.
            setThreadPriority(this.mPriority);
            NNG.callFunctor(this.mCallback);
            this.mRunningCallback = false;
        }
    }

    public void setThreadPriority(int nativePriority) {
        try {
            this.mPriority = nativePriority;
            Object threadId = this.mThread == null ? Integer.valueOf(this.mTid) : Long.valueOf(this.mThread.getId());
            String buf = "setThreadPriority: th=" + threadId + " pri=" + nativePriority;
            if (this.mRunningCallback) {
                DebugLogger.D5(logname, buf);
                Process.setThreadPriority(this.mTid, nativePriority);
                return;
            }
            // Before the callback runs, the priority is only kept in mPriority for run to apply.
            DebugLogger.D5(logname, buf + " delayed");
        } catch (Exception e) {
            DebugLogger.D1(logname, "Exception in NNGThread.setThreadPriority: ", e);
        }
    }

    public void join() {
        try {
            this.mThread.join();
        } catch (Exception e) {
            DebugLogger.D1(logname, "Exception in NNGThread.join: ", e);
        }
    }

    public void join(long timeout) {
        try {
            this.mThread.join(timeout);
        } catch (Exception e) {
            DebugLogger.D1(logname, "Exception in NNGThread.join: ", e);
        }
    }

    public void setName(String name) {
        this.mName = name;
        if (this.mThread != null) {
            this.mThread.setName(this.mName);
        }
    }

    public static long getCurrentThreadId() {
        return Thread.currentThread().getId();
    }

    public static void SaveFramePointer(int fp) {
        synchronized (framePointers) {
            framePointers.put(getCurrentThreadId(), fp);
        }
    }

    /**
     * Returns pairs flattened as [id0, fp0, id1, fp1, ...] for saved nonzero values whose thread
     * is still alive.
     */
    public static long[] GetFramePointers() {
        synchronized (framePointers) {
            Thread[] threads;
            int size;
            int numt = Thread.activeCount() + 1;
            // Thread.enumerate drops threads that don't fit, so the array is doubled until room is
            // left; 5 active threads give numt 6, then 12, and a full 12 retries with 24.
            do {
                numt *= 2;
                threads = new Thread[numt];
                size = Thread.enumerate(threads);
            } while (size >= numt);
            Set<Long> threadIds = new HashSet<>(size);
            for (int i = size - 1; i >= 0; i--) {
                threadIds.add(threads[i].getId());
            }
            Vector<Long> vec = new Vector<>(size * 2);
            for (Long tid : framePointers.keySet()) {
                int fp = framePointers.get(tid);
                if (threadIds.contains(tid)) {
                    if (fp != 0) {
                        vec.add(tid);
                        vec.add((long) fp);
                        DebugLogger.D4(logname, String.format((Locale) null, "GetFramePointers: threadid = %d fp = 0x%08x", tid, fp));
                    }
                } else if (fp != 0) {
                    DebugLogger.D2(logname, String.format((Locale) null, "Saved fp = 0x%08x  for nonexistent thread %d", fp, tid));
                }
            }
            long[] ret = new long[vec.size()];
            for (int i = ret.length - 1; i >= 0; i--) {
                ret[i] = vec.get(i);
            }
            return ret;
        }
    }
}
