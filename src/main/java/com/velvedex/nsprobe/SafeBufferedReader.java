package com.velvedex.nsprobe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This class is like a normal BufferedReader but it has a configurable maximum line length. The default is 8k but can be changed with the system property
 * SafeBufferedReader.MaxLength
 * 
 * 
 */
public class SafeBufferedReader extends BufferedReader
{
	public static final int MAX_LENGTH = 8192;

	private static final String MAX_LENGTH_PROPERTY = "SafeBufferedReader.MaxLength";

	private final int maxLength;

	private char[] data = null;
	
	private static final int CR = 13;
	private static final int LF = 10;

	public SafeBufferedReader(Reader r)
	{
		super(r);
		maxLength = Integer.getInteger(MAX_LENGTH_PROPERTY, MAX_LENGTH);
		data = new char[maxLength];
	}

	public SafeBufferedReader(Reader r, int size)
	{
		super(r, size);
		maxLength = size;
		data = new char[maxLength];
	}

	public String readLine() throws IOException
	{
		
		synchronized (lock)
		{
			int pos = 0;
			int ii = super.read();
			
			while (ii != CR && ii != LF && ii >= 0 && pos < maxLength)
			{
				data[pos++] = (char) ii;
				ii = super.read();
			}

			if (ii < 0)
			{
				return (pos > 0 ? new String(data, 0, pos) : null);
			}

			if (ii == CR)
			{
				super.mark(1);
				// If the next character is LF, swallow it
				// otherwise reset te stream mark
				if (super.read() != LF) super.reset();
			} else if (ii != LF)
				// It was not a LineFeed, so we gone over maximum allowed chars
				throw new IOException("Line length exceeds maximum length of " + maxLength + ". Increase this by setting property " + MAX_LENGTH_PROPERTY);

			// If the line terminated through LineFeed or CarriageReturn
			// return the string
			return new String(data, 0, pos);

		}
	}

}
