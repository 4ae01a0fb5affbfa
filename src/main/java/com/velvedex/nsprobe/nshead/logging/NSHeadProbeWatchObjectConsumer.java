package com.velvedex.nsprobe.nshead.logging;

import com.velvedex.nsprobe.NSProbeSession;
import com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject;
import com.velvedex.nsprobe.nshead.threading.NSHeadThread;

import java.util.concurrent.TimeUnit;

/**
 * The consumer thread associated with the NSHeadProbeWatchManager queue.
 * Items received from the queue are sent to the Probe as probe watches.
 */

public class NSHeadProbeWatchObjectConsumer
		extends NSHeadThread
		implements NSHeadControllableObject
{
	private final NSProbeSession session;
	/**
	 * Messages equal to this text are treated as the wake-up marker and are never sent as probe
	 * watches.
	 */
	private final String THREAD_EXIT = "*INTERNAL* Exiting NSHeadProbeWatchObjectConsumer thread";

	public NSHeadProbeWatchObjectConsumer(NSProbeSession session)
	{
		this.session = session;
	}

	public void probeWatchNonnative(NSHeadProbeWatchManager.NSHeadProbeWatchObject object)
	{
		try
		{
			// The severity is passed as its ordinal; for example, MAJOR is sent as 4.
			session.probeWatch(object.getSeverity().ordinal(), object.getMsg());
		}
		catch(Exception e)
		{
			// Failures are only logged, so one bad watch does not stop the consumer loop.
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception raised while trying to insert probe watch: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Stops the consumer loop and waits, up to 5 seconds, until the
	 * consumer thread has exited.
	 */
	public void exit()
	{
		// Cleared before the marker is queued, so the consumer leaves its loop after taking it.
		setIsRunning(false);

		try
		{
			//Push the exit message to wake up the consumer, then block
			//until the consumer thread signals that it has exited, or 5 seconds pass
			NSHeadProbeWatchManager.insert(NSHeadProbeWatchManager.Severity.INFORMATIONAL, THREAD_EXIT);
			// If nothing arrives within the timeout, poll returns null and exit returns anyway.
			exitQueue.poll(5, TimeUnit.SECONDS);
		}
		catch(Exception e)
		{
		}
	}

	public void reset()
	{
	}

	public void run()
	{
		try
		{
			while(isRunning())
			{
				NSHeadProbeWatchManager.NSHeadProbeWatchObject probeWatchObject = NSHeadProbeWatchManager.getProbeWatchObject();

				if(!probeWatchObject.getMsg().equals(THREAD_EXIT))
					probeWatchNonnative(probeWatchObject);
			}
		}
		catch(InterruptedException ie)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.INFO, "Interrupted Exception in " + this.getClass().getSimpleName() + " - " + ie.getMessage());
		}
		// This is the signal that exit waits on; it is sent whether the loop ended normally or by
		// interrupt.
		sendExitMessage();
	}
}
