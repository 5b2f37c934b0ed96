package com.belvenix.util;

/**
 * A watchdog: started, it interrupts the given thread once <code>timeout</code> milliseconds
 * have passed, unless cancelInterrupt() was called first.
 */
public class ThreadTimer extends Thread {

    /**
     * Set once and never changed; the timer watches a single thread.
     */
    private Thread thread;
    private int timeout;
    private boolean cancelled;

    public ThreadTimer(Thread thread, int timeout) {
        this.thread = thread;
        this.timeout = timeout;
        // A daemon timer does not keep the JVM alive.
        setDaemon(true);
    }

    /**
     * Loops because wait() can return early (notify or a spurious wakeup), recomputing what is
     * left each time. A timeout of zero or less skips the wait and interrupts at once. If the
     * timer thread itself is interrupted, it ends without touching the watched thread.
     */
    public void run() {
        synchronized (this) {
            long end = System.currentTimeMillis() + timeout;
            long left = timeout;
            while (!cancelled && left > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
                left = end - System.currentTimeMillis();
            }
            // This runs under the same lock as cancelInterrupt, so once cancelInterrupt returns,
            // any interrupt has either already happened or never will.
            if (!cancelled) thread.interrupt();
        }
    }

    /**
     * After this returns the watched thread is not interrupted by this timer.
     */
    public synchronized void cancelInterrupt() {
        cancelled = true;
        notifyAll();
    }
}
