package com.velvedex.nsprobe.nshead.logging;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is an alternative approach to the log manager: messages are
 * queued here and sent to the Probe as probe watches at a given severity
 * by the probe watch object consumer.
 */

public class NSHeadProbeWatchManager 
{
	/**
	 * The ordinal is sent as the probe watch severity, so the order must stay CLEAR=0 through
	 * CRITICAL=5. Reordering or inserting a constant changes the severity sent.
	 */
	public static enum Severity {
		CLEAR,
		INDETERMINATE,
		INFORMATIONAL,
		MINOR,
		MAJOR,
		CRITICAL
		
		//Clear = 0
		//Indeterminate = 1
		//Informational = 2
		//Minor = 3
		//Major = 4
		//Critical = 5
	}
	
	public static class NSHeadProbeWatchObject
	{
		private final Severity severity;
		private final String msg;

		public NSHeadProbeWatchObject(Severity s, String msg)
		{
			this.severity = s;
			this.msg = msg;
		}

		public String getMsg()
		{
			return msg;
		}

		public Severity getSeverity()
		{
			return severity;
		}
	}
	
	//The queue which holds the items for processing by the 
	//ProbeWatchObjectConsumer
	private static LinkedBlockingQueue<NSHeadProbeWatchObject> _ProbeWatchQueue = null;

	/**
	 * Retrieve the next NSHeadProbeWatchObject from the queue...used by consumer.
	 */
	
	public static NSHeadProbeWatchObject getProbeWatchObject() throws InterruptedException
	{
		return _ProbeWatchQueue.take();
	}

	/**
	 * Instantiates the watch queue used for receiving messages for
	 * creating new probe watches.
	 */
	public static void initializeQueue()
	{
		_ProbeWatchQueue = new LinkedBlockingQueue<NSHeadProbeWatchObject>();
	}
	
	/**
	 * Concatenates the given strings and queues them as a probe watch message.
	 */
	public static void insert(Severity s, String... msg) throws Exception
	{
		// The parts are joined with no separator: insert(MINOR, "x", "y") queues "xy" at severity
		// 3.
		StringBuilder str = new StringBuilder();
		
		for(int i=0; i < msg.length; i++)
			str.append(msg[i]);
		
		// Requires initializeQueue first; the queue is unbounded, so insert does not block.
		_ProbeWatchQueue.add(new NSHeadProbeWatchObject(s, str.toString()));
	}
}
