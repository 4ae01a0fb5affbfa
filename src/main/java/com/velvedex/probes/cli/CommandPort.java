/*
 * Opens a server socket, accepts connections on a daemon thread, and serves each connection on its
 * own daemon thread. serve reads commands line by line. It handles exit and resync itself, and
 * hands every other command to call, which invokes a matching public method of the current methods
 * object by reflection. startSession and endSession are synchronized and share the sessions
 * counter, which keeps open sessions at or below limit. If the socket or a property cannot be
 * read, the error is logged and no listener thread starts.
 */
package com.velvedex.probes.cli;

import com.velvedex.nsprobe.NSProbeContext;
import com.velvedex.nsprobe.NSProbeSession;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessage;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * The telnet command line interface of a probe. It listens on the port held in the
 * CommandPort property, serves at most CommandPortLimit sessions at once, each in its own
 * thread, and reads one command a line: resync, exit, or a public method of the
 * CommandPortMethods object with its String arguments.
 */
public class CommandPort
{
	/**
	 * Volatile, so session threads see an object replaced through setCommandPortMethodsObject
	 * without taking a lock.
	 */
	private volatile CommandPortMethods methods;

	/**
	 * With a limit of 0, every connection is refused.
	 */
	private int limit;

	private int sessions = 0;

	public CommandPort(NSProbeContext context, NSProbeSession session, CommandPortMethods methods)
	{
		this.methods = methods;
		try
		{
			// If the property is 0, the system picks a free port, and the log line below reports
			// the actual port through getLocalPort.
			ServerSocket server = new ServerSocket(context.propGetValueInt("CommandPort"));
			limit = context.propGetValueInt("CommandPortLimit");
			startThread(() -> listen(server));
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.INFO, "Command port listening on port " + server.getLocalPort());
		}
		catch (Exception e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Cannot open the command port: " + e.getMessage());
		}
	}

	public void setCommandPortMethodsObject(CommandPortMethods methods)
	{
		this.methods = methods;
	}

	private static void startThread(Runnable runnable)
	{
		Thread thread = new Thread(runnable);
		// Daemon threads do not keep the JVM running after the probe's other threads finish.
		thread.setDaemon(true);
		thread.start();
	}

	private void listen(ServerSocket server)
	{
		while (!server.isClosed())
		{
			try
			{
				// An accept error is logged and the loop tries again, so the loop stops only once
				// the socket is closed.
				Socket socket = server.accept();
				if (startSession())
				{
					startThread(() -> serve(socket));
				}
				else
				{
					// A refused client gets this one line and is then closed; it never took a
					// slot, so endSession is not called for it.
					new PrintStream(socket.getOutputStream(), true).println("Too many command port sessions, the limit is " + limit);
					socket.close();
				}
			}
			catch (IOException e)
			{
				NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Command port: " + e.getMessage());
			}
		}
	}

	private synchronized boolean startSession()
	{
		// Synchronized with endSession, so the count stays correct while session threads decrement
		// it.
		if (sessions >= limit)
			return false;
		sessions++;
		return true;
	}

	private synchronized void endSession()
	{
		sessions--;
	}

	private void serve(Socket socket)
	{
		// Closes the socket however the session ends, including through exit, an IO error or the
		// client closing the connection.
		try (socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			String line;

			while ((line = in.readLine()) != null)
			{
				// A blank line gives [""], which is then ignored; "  stats a  b " becomes
				// ["stats", "a", "b"].
				String[] words = line.trim().split("\\s+");

				// Ends only this session; the probe and other sessions keep running.
				if (words[0].equals("exit"))
					break;
				if (words[0].equals("resync"))
				{
					// Handled before call, so a method named resync on the methods object can
					// never be reached.
					NSHeadMessageManager.pushMessage(NSHeadMessage.MessageType.RESYNCREQUEST, "Resync requested on the command port");
					out.println("Resync requested");
				}
				else if (!words[0].isEmpty())
					out.println(call(words[0], Arrays.copyOfRange(words, 1, words.length)));
			}
		}
		catch (IOException e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Command port session: " + e.getMessage());
		}
		finally
		{
			// Frees the slot on every exit path, so failed sessions do not use up the limit.
			endSession();
		}
	}

	/**
	 * Calls the public method named by the command and answers what it returns, or an error line.
	 */
	private String call(String command, String[] args)
	{
		// One snapshot per command, so a swap partway through cannot mix two objects between
		// method lookup and invoke.
		CommandPortMethods current = methods;
		boolean known = false;

		for (Method method : current.getClass().getMethods())
		{
			// Skips methods inherited from Object, such as getClass or wait, so they are not
			// commands.
			if (!method.getName().equals(command) || method.getDeclaringClass() == Object.class)
				continue;
			known = true;
			// Among overloads, the first one found with the same parameter count is used.
			// Arguments are Strings, so a method with other parameter types fails at invoke and
			// the second catch reports it.
			if (method.getParameterCount() != args.length)
				continue;
			try
			{
				method.setAccessible(true);
				// The cast passes each String as a separate argument instead of the whole array as
				// one argument.
				Object result = method.invoke(current, (Object[]) args);
				// Void methods return null, so they answer "OK".
				return result == null ? "OK" : result.toString();
			}
			catch (InvocationTargetException e)
			{
				// Reports the exception the method itself threw, not the reflection wrapper.
				return "ERROR " + command + ": " + e.getCause();
			}
			catch (Exception e)
			{
				return "ERROR " + command + ": " + e;
			}
		}
		return known ? "ERROR wrong number of arguments for " + command : "ERROR unknown command " + command;
	}
}
