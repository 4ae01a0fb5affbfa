package com.velvedex.nsprobe.nshead.logging;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is to handle logging for NSProbe calls. Log messages are
 * queued here and written to the Probe logs asynchronously by the
 * log object consumer.
 */
public class NSHeadLogManager {
	
	/**
	 * The consumer maps each level explicitly, not by ordinal, so reordering these does not change
	 * the Probe level.
	 */
	public static enum LogLevel	{
		DEBUG,
		INFO,
		WARN,
		ERROR,
		FATAL
	}
	
	//The queue which holds the items for processing by the LogObject consumer
	private static LinkedBlockingQueue<NSHeadLogObject> _LogQueue = null;

	/**
	 * Retrieve the next LogObject from the log queue.
	 */
	public static NSHeadLogObject getLogObject() throws InterruptedException
	{
		return _LogQueue.take();
	}
	
	/**
	 * Instantiates the queue used for receiving asynchronous log
	 * messages.  
	 */
	public static void initializeQueue()
	{
		_LogQueue = new LinkedBlockingQueue<NSHeadLogObject>();
	}
	
	/**
	 * A simple method to allow the user to log to the Probe.
	 * The given strings are concatenated into a single message.
	 */
	public static void log(LogLevel l, String... s)
	{
		// The parts are joined with no separator: log(INFO, "a", "b") gives "ab". No parts give an
		// empty message.
		StringBuilder str = new StringBuilder();
		
		for(int i=0; i < s.length; i++)
			str.append(s[i]);
		
		// Requires initializeQueue first. The queue is unbounded, so callers never block on
		// logging.
		_LogQueue.add(new NSHeadLogObject(l, str.toString()));
	}
	
	/**
 	 * Class to hold log details
 	 */
 	public static class NSHeadLogObject
 	{
 		private final LogLevel level;
 		private final String msg;
 	
 		public NSHeadLogObject(LogLevel level, String msg)
 		{
 			this.level = level;
 			this.msg = msg;
 		}
 	
 		public LogLevel getLevel()
 		{
 			return level;
 		}
 	
 		public String getMsg()
 		{
 			return msg;
 		}
 	}
}
