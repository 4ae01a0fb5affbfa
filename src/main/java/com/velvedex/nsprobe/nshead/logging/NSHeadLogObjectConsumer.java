package com.velvedex.nsprobe.nshead.logging;

import com.velvedex.nsprobe.NSProbeContext;
import com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject;
import com.velvedex.nsprobe.nshead.threading.NSHeadThread;

/**
 * Consumer thread for the NSHeadLogManager queue. When items are 
 * received from this queue, they are logged to the Probe logs.
 */

public class NSHeadLogObjectConsumer 
	extends NSHeadThread
	implements NSHeadControllableObject
{
	//reference to the NSProbeContext
	private final NSProbeContext context;
	
	/**
	 * Doubles as the wake-up marker. Any logged message with exactly this text is dropped instead
	 * of written to the Probe logs.
	 */
	private final String THREAD_EXIT = "NSHeadLogObjectConsumer thread closing";
	
	public NSHeadLogObjectConsumer(NSProbeContext context)
	{
		this.context = context;
	}
	
	/**
	 * Stops the consumer loop and queues the exit message so that
	 * a consumer blocked on the queue wakes up.
	 */
	public void exit()
	{
		// Cleared before the marker is queued, so the woken consumer leaves its loop after taking
		// it.
		setIsRunning(false);
		NSHeadLogManager.log(NSHeadLogManager.LogLevel.INFO, THREAD_EXIT);
	}
	
	/**
	 * Maps the log level to the Probe's numeric level and logs the message.
	 */
	private void logNonnative(NSHeadLogManager.NSHeadLogObject object)
	{
		int level;
		
		switch(object.getLevel())
		{
			case FATAL:
				level = NSProbeContext.NDE_LOG_FATAL;
				break;
			case ERROR:
				level = NSProbeContext.NDE_LOG_ERROR;
				break;
			case WARN:
				level = NSProbeContext.NDE_LOG_WARN;
				break;
			case INFO:
				level = NSProbeContext.NDE_LOG_INFO;
				break;
			case DEBUG:
				level = NSProbeContext.NDE_LOG_DEBUG;
				break;
			// Not reached for the five current levels; any new level falls back to error.
			default:
				level = NSProbeContext.NDE_LOG_ERROR;
		}
		
		// Without a context, messages are still taken from the queue but are discarded.
		if(context != null)
			context.log(level, object.getMsg());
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
				NSHeadLogManager.NSHeadLogObject logObject = NSHeadLogManager.getLogObject();

				if(!logObject.getMsg().equals(THREAD_EXIT))
					logNonnative(logObject);
			}
		}
		catch(InterruptedException ie)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.WARN, "NSHeadLogObjectConsumer has been interrupted, returning ...");
		}
		
		// Reached after a normal exit and after an interrupt alike.
		sendExitMessage();
	}
}
