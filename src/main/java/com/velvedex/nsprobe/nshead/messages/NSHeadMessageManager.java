/*
 * Keeps one static FIFO queue of typed text messages: producers call pushMessage, and a consumer
 * calls getMessage, which blocks while the queue is empty; initializeQueue must run before either.
 */
package com.velvedex.nsprobe.nshead.messages;

import java.util.concurrent.LinkedBlockingQueue;

public class NSHeadMessageManager
{
	public static LinkedBlockingQueue<NSHeadMessage> MESSAGEQUEUE;
	
	public static NSHeadMessage getMessage()
		throws InterruptedException
	{
		return MESSAGEQUEUE.take();
	}
	
	public static int getQueueSize()
	{
		return MESSAGEQUEUE.size();
	}
	
	/**
	 * Each call installs a new empty queue, so pending messages in the earlier one can no longer
	 * be taken here.
	 */
	public static void initializeQueue()
	{
		MESSAGEQUEUE = new LinkedBlockingQueue<NSHeadMessage>();
	}
	
	public static synchronized void pushMessage(NSHeadMessage.MessageType type, String message)
	{
		MESSAGEQUEUE.add(new NSHeadMessage(type, message));
	}
}
