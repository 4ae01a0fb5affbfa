/*
 * Runs as a worker thread that resynchronises the probe on a timer and on demand. The loop in run
 * waits on the inherited sleeperQueue, either with a timeout or indefinitely, then calls
 * resynchronize on the probe obtained from the head and brackets it with start and end watch
 * entries. requestResync lets other code cut the wait short. The loop ends when isRunning turns
 * false or an exception escapes.
 */
package com.velvedex.nsprobe.nshead;

import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadProbeWatchManager;
import com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject;
import com.velvedex.nsprobe.nshead.threading.NSHeadThread;

import java.util.concurrent.TimeUnit;

public class NSHeadResyncIntervalThread extends NSHeadThread implements NSHeadControllableObject {
    private final NSHead nsHead;
    /**
     * Zero or a negative value disables the timer, so resyncs then happen only when requested.
     */
    private final int resyncIntervalSecs;

    public NSHeadResyncIntervalThread(NSHead nsHead, int resyncIntervalSecs) {
        this.nsHead = nsHead;
        this.resyncIntervalSecs = resyncIntervalSecs;
    }

    @Override
    public void reset() {
    }

    @Override
    public void run() {
        try {
            while (isRunning()) {
                //wait for the interval, or indefinitely when no interval is set;
                //a resync request wakes the wait early
                if (resyncIntervalSecs > 0) {
                    sleeperQueue.poll(resyncIntervalSecs, TimeUnit.SECONDS);
                }
                else {
                    sleeperQueue.take();
                }
                //resync unless the thread is stopping
                if (isRunning()) {
                    NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Resyncronising....");
                    NSHeadProbeWatchManager.insert(NSHeadProbeWatchManager.Severity.INFORMATIONAL, "START SYNCHRONIZATION");
                    nsHead.getTheProbe().resynchronize();
                    // Discards wake-ups that arrived while resynchronize was running, so they do
                    // not set off a second resync right after this one.
                    sleeperQueue.clear();
                    NSHeadProbeWatchManager.insert(NSHeadProbeWatchManager.Severity.INFORMATIONAL, "END SYNCHRONIZATION");
                }
            }
        }
        catch (InterruptedException ex) {
            // Interruption is logged only at debug level, because it is the normal way for the
            // blocking wait to end.
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, getClass().getSimpleName() + " - " + ex.getMessage());
        }
        catch (Exception ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception in " + getClass().getSimpleName() + " - " + ex.getMessage());
        }
        // Reached on every exit path, including after a caught exception, so an exit message is
        // always sent when run ends.
        sendExitMessage();
    }

    public boolean requestResync() {
        // Returns the result of the inherited sendSleepInterrupt unchanged.
        return sendSleepInterrupt();
    }
}
