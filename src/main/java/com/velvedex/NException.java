/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.velvedex;

public class NException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NException(String s) {
        super(s);
    }
}
