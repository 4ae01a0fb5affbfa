package com.velvedex.nsprobe;

/**
 * Reads lines from the given stream and writes each one to System.err until the stream ends.
 */
public class NSProbeStderrSink extends java.lang.Thread
{
	java.io.BufferedReader in;
	public NSProbeStderrSink(java.io.InputStream errorPipe) throws Throwable
	{
		in = new java.io.BufferedReader(new java.io.InputStreamReader( errorPipe ) );
	}

	public void run()
	{
		try
		{
			String line;
			// Loops until readLine returns null at end of stream; a read error is printed once and
			// ends the thread.
			do
			{
								
				line = in.readLine();
				if (null != line) System.err.println(line);
			} while (null != line);
		}
		catch (Exception e)
		{
			System.err.println(e.toString());
		}
	}
}
