/*
 * Polls the probe's subscription status in a loop for as long as the thread is running. Each pass
 * logs the check and pushes a fatal-error message if checkSubscription returns false. A failed
 * check does not stop the loop, which runs until isRunning turns false or an exception ends it.
 * Every exit path, including the caught exceptions, reaches sendExitMessage.
 */
package com.velvedex.nsprobe.nshead;

import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessage;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessageManager;
import com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject;
import com.velvedex.nsprobe.nshead.threading.NSHeadThread;

import java.util.concurrent.TimeUnit;

public class NSHeadCheckSubscriptionThread extends NSHeadThread implements NSHeadControllableObject
{
	private final NSHeadSpecificProbe theProbe;

	private final int heartbeatInterval;

	public NSHeadCheckSubscriptionThread(NSHead head, int heartbeatInterval)
	{
		theProbe = head.getTheProbe();
		// The interval is given in seconds and stored in milliseconds for the poll timeout, so 30
		// becomes 30000.
		this.heartbeatInterval = heartbeatInterval * 1000;
	}

	/**
	 * @see com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject#reset()
	 */
	public void reset()
	{
	}
	
	/**
	 * Checks the subscription status every heartbeat interval and reports a loss as a fatal error.
	 */
	public void run()
	{
		try
		{
			while (isRunning())
			{
				NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Checking subcription status");

				if (!theProbe.checkSubscription())
				{
					NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Subscription loss detected");
					// No exit follows here, so a lasting loss pushes a fatal error again on every
					// later interval.
					NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.FATALERROR, "Probe disconnected due to loss of subscription.");
				}
					
				/**
				 * Waits for the heartbeat interval before the next check
				 */
				sleeperQueue.poll(heartbeatInterval, TimeUnit.MILLISECONDS);
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt during the wait ends the loop quietly and is logged only at DEBUG
			// level.
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, getClass().getSimpleName() + " - " + e.getMessage());
		}
		catch (NSHeadException e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "NSHeadException in " + getClass().getSimpleName() + " - " + e.getMessage());
		}
		catch (Exception e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception in " + getClass().getSimpleName() + " - " + e.getMessage());
		}
		sendExitMessage();
	}
}
