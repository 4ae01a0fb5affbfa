/*
 * Brings a probe up in three stages (startup, connect, subscribe), where each stage runs only if
 * the previous one returned true. A failing stage is logged and pushed as a FATALERROR message,
 * which ends the sequence. After a successful subscription it attaches or refreshes the command
 * port and starts background threads for inactivity, subscription heartbeat and resync interval,
 * each configured from properties. It then optionally asks the resync thread for an immediate
 * resync. exit() interrupts and joins whichever threads were started, and reset() does nothing.
 */
package com.velvedex.nsprobe.nshead;

import com.velvedex.nsprobe.NSProbeContext;
import com.velvedex.nsprobe.NSProbeSession;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessage;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessageManager;
import com.velvedex.nsprobe.nshead.properties.NSHeadProperty;
import com.velvedex.nsprobe.nshead.properties.NSHeadPropertyManager;
import com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject;
import com.velvedex.nsprobe.nshead.threading.NSHeadRunningThreadDescription;
import com.velvedex.probes.cli.CommandPort;

public class NSHeadProbeInitialisationThread implements NSHeadControllableObject {
    private NSHead nsHead = null;
    private NSProbeContext probeContext = null;
    private NSProbeSession probeSession = null;

    /**
     * Handles for the background threads started by run(). Each stays null until its start method
     * creates it, and the timeout and heartbeat handles stay null when their property is not
     * positive. They are volatile so a thread calling exit() or the getters sees the values
     * written by run().
     */
    private volatile NSHeadRunningThreadDescription timeoutThread = null;
    private volatile NSHeadRunningThreadDescription checkSubscriptionThread = null;
    private volatile NSHeadRunningThreadDescription resyncIntervalThread = null;

    public NSHeadProbeInitialisationThread(NSHead nsHead, NSProbeContext probeContext, NSProbeSession probeSession) {
        this.nsHead = nsHead;
        this.probeContext = probeContext;
        this.probeSession = probeSession;
    }

    public void run() {
        NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Initialising the probe");
        // The nesting enforces the order: connect only after startup, and subscribe only after
        // connect. A false return at any stage ends run() with no thread started, so a later
        // exit() finds only null handles.
        if (startProbe()) {
            if (connectProbe()) {
                if (subscribeProbe()) {
                    setCommandPort();
                    startTimeoutThread();
                    startHeartbeatThread();
                    startResyncThread();
                    // Must follow startResyncThread, because it reaches requestResync through
                    // resyncIntervalThread's controllable object, which is null until that thread
                    // has been created.
                    tryFirstResync();
                }
            }
        }
    }

    private boolean startProbe() {
        boolean retVal = false;
        try {
            nsHead.getTheProbe().startup();
            retVal = true;
        } catch (NSHeadException ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "NSHeadException on startup - " + ex.getMessage());
            NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.FATALERROR, "Probe failed to start up. Caused by: " + ex.getMessage());
        } catch (Exception ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception on startup - " + ex.getMessage());
            NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.FATALERROR, "Probe failed to start up. Caused by: " + ex.getMessage());
        }
        return retVal;
    }

    private boolean connectProbe() {
        boolean retVal = false;
        try {
            nsHead.getTheProbe().connect();
            // The retry flag is cleared only after connect() returns without throwing; on failure
            // it is left as it was.
            nsHead.setInRetry(false);
            retVal = true;
        } catch (NSHeadException ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "NSHeadException on connect - " + ex.getMessage());
            NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.FATALERROR, "Probe failed to connect. Caused by: " + ex.getMessage());
        } catch (Exception ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception on connect - " + ex.getMessage());
            NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.FATALERROR, "Probe failed to connect. Caused by: " + ex.getMessage());
        }
        return retVal;
    }

    private boolean subscribeProbe() {
        boolean retVal = false;
        try {
            nsHead.getTheProbe().subscribe();
            retVal = true;
        } catch (NSHeadException ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "NSHeadException on subscribe - " + ex.getMessage());
            NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.FATALERROR, "Probe failed to subscribe for notifications. Caused by: " + ex.getMessage());
        } catch (Exception ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception on subscribe - " + ex.getMessage());
            NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.FATALERROR, "Probe failed to subscribe for notifications.");
        }
        return retVal;
    }

    private void setCommandPort() {
        // The probe's own command port object; null means the probe offers no command line, and
        // only a debug line is logged.
        if (nsHead.getTheProbe().getCommandPort() != null) {
            // A CommandPort is built only when none exists yet. If one is left from an earlier
            // run, it is kept and repointed to the probe's current methods object.
            if (nsHead.getCommandPort() == null) {
                NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Opening telnet command line interface");
                nsHead.setCommandPort(new CommandPort(probeContext, probeSession, nsHead.getTheProbe().getCommandPort()));
            } else {
                nsHead.getCommandPort().setCommandPortMethodsObject(nsHead.getTheProbe().getCommandPort());
                NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Refreshed command port reference.");
            }
        } else {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "The probe " + nsHead.getTheProbe().getName() + " doesn't have a command line interface");
        }
    }

    private void startTimeoutThread() {
        // Zero or a negative value disables the inactivity thread and leaves timeoutThread null;
        // for example, Inactivity=0 starts nothing.
        int inactivityTimeoutInt = (Integer)NSHeadPropertyManager.getProperty("Inactivity", NSHeadProperty.PropertyType.INTEGER);
        if (inactivityTimeoutInt > 0) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Starting NSHeadTimeoutThread.");
            timeoutThread = new NSHeadRunningThreadDescription(new NSHeadInactivityThread(inactivityTimeoutInt));
            timeoutThread.startThread();
        }
    }

    private void startHeartbeatThread() {
        // Same rule as the timeout: Agentheartbeat must be above zero, or checkSubscriptionThread
        // stays null.
        int checkSubscriptionHeartbeatInt = (Integer)NSHeadPropertyManager.getProperty("Agentheartbeat", NSHeadProperty.PropertyType.INTEGER);
        if (checkSubscriptionHeartbeatInt > 0) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Starting NSHeadCheckSubscriptionThread.");
            checkSubscriptionThread = new NSHeadRunningThreadDescription(new NSHeadCheckSubscriptionThread(nsHead, checkSubscriptionHeartbeatInt));
            checkSubscriptionThread.startThread();
        }
    }

    private void startResyncThread() {
        // No positive check here, so the resync thread is started on every successful
        // subscription, with the configured interval passed through unchanged.
        int resyncIntervalSeconds = (Integer)NSHeadPropertyManager.getProperty("ResyncInterval", NSHeadProperty.PropertyType.INTEGER);
        NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Starting NSHeadResyncIntervalThread.");
        resyncIntervalThread = new NSHeadRunningThreadDescription(new NSHeadResyncIntervalThread(nsHead, resyncIntervalSeconds));
        resyncIntervalThread.startThread();        
    }

    private void tryFirstResync() {
        // Compared case-insensitively with "true", so "TRUE" requests a resync, while any other
        // text, such as "yes", takes the info branch. Any exception raised inside the try,
        // including one from a null property value, is logged as an error rather than rethrown.
        String tryResync = (String)NSHeadPropertyManager.getProperty("Resync", NSHeadProperty.PropertyType.STRING);
        try {
            if (tryResync.equalsIgnoreCase("true")) {
                ((NSHeadResyncIntervalThread)resyncIntervalThread.getControllableObject()).requestResync();
            }
            else {
                NSHeadLogManager.log(NSHeadLogManager.LogLevel.INFO, "NSHead : do not resynchronize as the 'Resync' property is set to 'false'");
            }
        } catch (Exception ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception on resynchronize - " + ex.getMessage());
        }
    }

    /**
     * Null handles are skipped, which keeps exit() harmless when the matching thread was never
     * started. interruptAndExit() comes before the join so the join waits on a thread already told
     * to stop.
     */
    private void closeThread(NSHeadRunningThreadDescription thread, String threadName) {
        try {
            if (thread != null) {
                thread.interruptAndExit();
                NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Joining " + threadName + " thread");
                thread.joinThread();
            }
        } catch (InterruptedException ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception joining " + threadName + " thread: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Closes the threads one after another in start order, each join finishing before the next
     * thread is interrupted.
     */
    public void exit() {
        closeThread(timeoutThread, "timeout");
        closeThread(checkSubscriptionThread, "checkSubscription");
        closeThread(resyncIntervalThread, "resyncInterval");
    }

    public void reset() {
        return;
    }

    /**
     * May return null when the inactivity thread was disabled or the startup sequence failed.
     */
    public NSHeadRunningThreadDescription getTimeoutThread() {
        return timeoutThread;
    }

    public NSHeadRunningThreadDescription getCheckSubscriptionThread() {
        return checkSubscriptionThread;
    }

    public NSHeadRunningThreadDescription getResyncIntervalThread() {
        return resyncIntervalThread;
    }
}
