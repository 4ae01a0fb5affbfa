package com.velvedex.nsprobe.nshead.threading;

/**
 * This interface is used by controllable Runnable objects, to exit or reset
 * themselves.
 */
public interface NSHeadControllableObject extends Runnable{

	/**
	 * Make the object exit.
	 */
	public void exit();

	/**
	 * Reset the object.
	 */
	public void reset();
}
