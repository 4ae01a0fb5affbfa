/*
 * Checked exception for probe failures, offering the four standard Exception constructors for a
 * message, a cause, or both.
 */
package com.velvedex.nsprobe.nshead;

public class NSHeadException extends Exception
{

	private static final long serialVersionUID = 1L;

	public NSHeadException()
	{
		super();
	}

	public NSHeadException(String message)
	{
		super(message);
	}

	public NSHeadException(Throwable e)
	{
		super(e);
	}

	public NSHeadException(String message, Throwable e)
	{
		super(message, e);
	}

}
