package com.velvedex.nsprobe.nshead.threading;

public class NSHeadRunningThreadDescription{

	private Thread thread;

	private NSHeadControllableObject runnable;

	/**
	 * Constructor Creates a new instance of NSHeadRunningThreadDescription
	 * 
	 * @param objectToRun
	 *            NSHeadControllableObject
	 */
	public NSHeadRunningThreadDescription(NSHeadControllableObject objectToRun){
		runnable = objectToRun;
		thread = new Thread(runnable);
	}

	/**
	 * Returns the thread
	 * 
	 * @return Thread
	 */
	public Thread getThread(){
		return thread;

	}

	/**
	 * Tell the object to exit, then interrupt its thread
	 */
	public void interruptAndExit(){
		runnable.exit();
		thread.interrupt();
	}

	public boolean isAlive(){
		return thread.isAlive();
	}

	public void joinThread() throws InterruptedException{
		thread.join();
	}

	/**
	 * Starts to run the thread
	 */
	public void startThread(){
		thread.start();
	}

	public NSHeadControllableObject getControllableObject(){
		return runnable;
	}

}
