package com.velvedex.nsprobe.nshead.events;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the queue of generic events waiting to be processed
 * by the event consumer, and records when the last event
 * was added.
 * 
 * The queue is a LinkedBlockingQueue, so adding and taking
 * events is thread-safe.
 */

public class NSHeadGenericEventManager
{
	/**
	 * Refreshed on every add, including the wake-up event queued by a consumer's exit.
	 */
	static long lastEventTime = System.currentTimeMillis();
	
	//The queue which holds the incoming events for processing by the event consumer
	private static LinkedBlockingQueue<NSHeadGenericEvent> _EventQueue = null;
	
	public static void addEvent(NSHeadGenericEvent event) throws Exception
	{
		resetLastEventTime();
		
		// The queue is null until initializeQueue runs, so that must be called before any add,
		// take or size. The queue is unbounded, so add never blocks the producer.
		_EventQueue.add(event);
	}
	
	/**
	 * Retrieve the next event from the event queue. This method
	 * will block until an event is available.
	 */
	public static NSHeadGenericEvent getGenericEvent() throws InterruptedException
	{
		return _EventQueue.take();
	}
	
	/**
	 * Required to facilitate queue idle detection.
	 */
	public static long getLastEventTime()
	{
		return lastEventTime;
	}
	
	public static int getQueueSize()
	{
		return _EventQueue.size();
	}
	
	/**
	 * Instantiates the queue used for receiving asynchronous events.
	 */
	public static void initializeQueue()
	{
		_EventQueue = new LinkedBlockingQueue<NSHeadGenericEvent>();
	}
	
	public static void resetLastEventTime()
	{
		lastEventTime = System.currentTimeMillis();
	}
}
