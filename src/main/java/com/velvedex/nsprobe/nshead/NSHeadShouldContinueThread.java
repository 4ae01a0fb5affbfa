/*
 * Watches the probe context and asks the head to exit once the context reports that the probe
 * should no longer continue. The loop checks context.shouldContinue about once a second. If the
 * loop stops because of the context and the thread is still running, it pushes an EXITREQUEST
 * message. An exit message is sent in every case.
 */
package com.velvedex.nsprobe.nshead;

import com.velvedex.nsprobe.NSProbeContext;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessage;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessageManager;
import com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject;
import com.velvedex.nsprobe.nshead.threading.NSHeadThread;

import java.util.concurrent.TimeUnit;

public class NSHeadShouldContinueThread extends NSHeadThread implements NSHeadControllableObject {
    private final NSProbeContext context;

    public NSHeadShouldContinueThread(NSProbeContext context) {
        this.context = context;
    }

    @Override
    public void reset() {
    }

    @Override
    public void run() {
        try {
            while (isRunning() && context.shouldContinue()) {
                // The one-second timeout sets how often the check runs, and an element arriving on
                // the queue ends the wait early.
                sleeperQueue.poll(1, TimeUnit.SECONDS);
            }
            // This tells a context-driven stop apart from the thread being stopped from outside,
            // and only the context-driven stop pushes the exit request.
            if (isRunning()) {
                NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.EXITREQUEST, "Probe should no longer continue.");
            }
        } catch (InterruptedException ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, getClass().getSimpleName() + " - " + ex.getMessage());
        } catch (Exception ex) {
            NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception in " + getClass().getSimpleName() + " - " + ex.getMessage());
        }
        sendExitMessage();
    }

}
