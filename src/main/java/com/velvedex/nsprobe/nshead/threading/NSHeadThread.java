package com.velvedex.nsprobe.nshead.threading;

import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager.LogLevel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This is an helper class implementation of a NSHeadControllableObject
 * runnable. It enables you to stop a 'running' object, or interrupt it stopping
 * the thread execution.
 */
public abstract class NSHeadThread implements NSHeadControllableObject{

	/**
	 * Enumeration used to send messages to exit queue
	 */
	private enum ExitMessage{
		EXIT;
	}

	/**
	 * Enumeration used to send messages to interrupt queue
	 */
	private enum SleeperMessage{
		INTERRUPT;
	}

	protected final LinkedBlockingQueue<SleeperMessage> sleeperQueue;

	protected final LinkedBlockingQueue<ExitMessage> exitQueue;

	/**
	 * Volatile so the worker's isRunning() loop sees the false written by exit() from another
	 * thread.
	 */
	private volatile boolean running = false;

	/**
	 * Constructor Creates a new instance of NSHeadThread
	 */
	public NSHeadThread(){
		super();
		// Both queues hold one message, so offer() fails while one is still pending and a repeated
		// exit() then returns without waiting.
		sleeperQueue = new LinkedBlockingQueue<SleeperMessage>(1);
		exitQueue = new LinkedBlockingQueue<ExitMessage>(1);
		running = true;
	}

	/**
	 * Make the thread 'stop' its execution. The running flag is cleared and an
	 * interrupt message is offered to the sleeper queue; if it was accepted,
	 * this method waits up to 5 seconds for an exit message. If you want this method to work
	 * correctly, you'll have to implement a while(this.isRunning()) loop
	 */
	public void exit(){

		NSHeadLogManager.log(LogLevel.DEBUG, "exiting thread");
		// The flag is cleared before the interrupt so a worker woken by it already sees
		// isRunning() as false.
		setIsRunning(false);
		boolean ok = sendSleepInterrupt();
		if(ok){
			NSHeadLogManager.log(LogLevel.DEBUG, "sent SleepInterrupt");
			try{
				// Waits for sendExitMessage(). On timeout poll() returns null, which is ignored,
				// and exit() returns anyway.
				exitQueue.poll(5, TimeUnit.SECONDS);
			} catch(InterruptedException e){
				// end waiting for a taker
			}

		}
	}

	/**
	 * Implement the run method in your object
	 */
	public void run(){
	}

	/**
	 * Implement the reset to 'clean' your data between two running sessions
	 */
	public void reset(){
	}

	/**
	 * Returns if the object is running. You can run this method in your while
	 * loop, so that when you exit your object will know about it
	 * 
	 * @return boolean
	 */
	public boolean isRunning(){
		return running;
	}

	/**
	 * This method sets the running status of the object. Use it to tell the
	 * object they exit immediately, or in a 'kind' way
	 * 
	 * @param status
	 *            boolean
	 */
	public void setIsRunning(boolean status){
		running = status;
	}

	/**
	 * Offers an interrupt message to the sleeper queue.
	 * 
	 * @return boolean : true if the message was accepted by the queue
	 */
	public boolean sendSleepInterrupt(){
		return sleeperQueue.offer(SleeperMessage.INTERRUPT);
	}

	/**
	 * Offers an exit message to the exit queue, releasing a pending exit()
	 * call.
	 * 
	 * @return boolean : true if the message was accepted by the queue
	 */
	public boolean sendExitMessage(){
		return exitQueue.offer(ExitMessage.EXIT);
	}
}
