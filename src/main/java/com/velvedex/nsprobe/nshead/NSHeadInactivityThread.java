/*
 * Watches for a gap in incoming events. It resets the shared last-event time, then on each pass
 * compares the current time against it. Once the gap reaches the timeout, it logs the gap, pushes
 * a fatal-error message and stops its own loop. Between checks it waits up to the timeout on
 * sleeperQueue. Every exit path ends with sendExitMessage.
 */
package com.velvedex.nsprobe.nshead;

import com.velvedex.nsprobe.nshead.events.NSHeadGenericEventManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessage;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessageManager;
import com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject;
import com.velvedex.nsprobe.nshead.threading.NSHeadThread;

import java.util.concurrent.TimeUnit;

public class NSHeadInactivityThread extends NSHeadThread implements NSHeadControllableObject
{
	private final int timeout;

	public NSHeadInactivityThread(int inactivityInterval)
	{
		// Seconds are converted to milliseconds, so an interval of 60 gives 60000, and the log
		// message divides this back to 60.
		timeout = inactivityInterval * 1000;
	}

	/**
	 * @see com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject#reset()
	 */
	public void reset()
	{
	}
	
	/**
	 * If no events received over the interval specified, time out
	 */
	public void run()
	{
		// The reset happens before the first comparison, so the gap is measured from this point
		// and not from a value stored earlier.
		NSHeadGenericEventManager.resetLastEventTime();
		try
		{
			while (isRunning())
			{
				if (System.currentTimeMillis() - NSHeadGenericEventManager.getLastEventTime() >= timeout)
				{
					NSHeadLogManager.log(NSHeadLogManager.LogLevel.INFO, "No events received for " + timeout / 1000 + " seconds");
					NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.FATALERROR, "Probe disconnected due to Inactivity timeout.");
					// Clearing the flag ends the loop, and the isRunning guard below skips the
					// wait, so the thread exits at once.
					setIsRunning(false);
				}
				
				/**
				 * Waits for the timeout interval before checking again
				 */
				if (isRunning())
					sleeperQueue.poll(timeout, TimeUnit.MILLISECONDS);
			}
		}
		catch (InterruptedException e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, getClass().getSimpleName() + " - " + e.getMessage());
		}
		catch (Exception e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception in " + getClass().getSimpleName() + " - " + e.getMessage());
		}
		sendExitMessage();
	}
}
