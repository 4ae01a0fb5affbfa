/*
 * Turns every line of an alarm file into a generic event carrying Node, Summary and LineNumber
 * tokens. getProperties declares the -file option, and startup turns it into the file field;
 * connect, checkSubscription and resynchronize all use that field, so startup has to run before
 * them. connect, subscribe, disconnect and shutdown only check the file or set and clear two
 * flags, which isConnected and isSubscribed report. Each successful resynchronize stores its line
 * count, and the command port object answers that count through its lines method.
 */
import com.velvedex.nsprobe.NSProbeComms;
import com.velvedex.nsprobe.nshead.NSHead;
import com.velvedex.nsprobe.nshead.NSHeadException;
import com.velvedex.nsprobe.nshead.NSHeadSpecificProbe;
import com.velvedex.nsprobe.nshead.events.NSHeadGenericEvent;
import com.velvedex.nsprobe.nshead.events.NSHeadGenericEventManager;
import com.velvedex.nsprobe.nshead.events.NSHeadGenericToken;
import com.velvedex.nsprobe.nshead.properties.NSHeadProperty;
import com.velvedex.nsprobe.nshead.properties.NSHeadPropertyManager;
import com.velvedex.probes.cli.CommandPortMethods;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An example probe: each line of the alarm file named by -file is sent as one event at every resync.
 */
public class FileProbe extends NSHeadSpecificProbe
{
	/**
	 * Set once in main before the probe is built, and used as the Node token of every event.
	 */
	private static String hostname;

	private File file;

	private boolean connected = false;

	private boolean subscribed = false;

	/**
	 * Line count of the last resynchronize that finished; a failed read leaves the earlier count
	 * in place.
	 */
	private int lines = 0;

	public static void main(String[] args) throws Throwable
	{
		NSProbeComms.startClient();
		hostname = InetAddress.getLocalHost().getHostName();
		NSHead head = null;
		try
		{
			head = new NSHead("FileProbe", "File probe example", hostname, args, new FileProbe());
		}
		catch (Exception e)
		{
			// Construction failures end the process with status 1, so head.run is never reached
			// with head still null.
			System.err.println(e.getMessage());
			System.exit(1);
		}
		head.run();
	}

	public ArrayList<NSHeadProperty> getProperties()
	{
		ArrayList<NSHeadProperty> properties = new ArrayList<NSHeadProperty>();
		properties.add(new NSHeadProperty("File", "", NSHeadProperty.PropertyType.STRING, "-file", "The alarm file, one alarm a line"));
		return properties;
	}

	public void startup() throws NSHeadException
	{
		file = new File((String) NSHeadPropertyManager.getProperty("File", NSHeadProperty.PropertyType.STRING));
	}

	public void connect() throws NSHeadException
	{
		// A directory fails isFile, and a file without read permission fails canRead, so connect
		// fails in both cases.
		if (!file.isFile() || !file.canRead())
			throw new NSHeadException("Cannot read the alarm file " + file);
		connected = true;
	}

	public void subscribe() throws NSHeadException
	{
		subscribed = true;
	}

	public boolean checkSubscription() throws NSHeadException
	{
		// Only existence is checked, so a file that has become unreadable still passes here and
		// fails later in resynchronize.
		return file.exists();
	}

	public void resynchronize() throws NSHeadException
	{
		try
		{
			// Reads the whole file as UTF-8 on every resync, so every line is sent again each
			// time, not only new lines.
			List<String> alarms = Files.readAllLines(file.toPath());
			for (int i = 0; i < alarms.size(); i++)
			{
				NSHeadGenericEvent event = new NSHeadGenericEvent(true);
				event.addToken(new NSHeadGenericToken("Node", hostname));
				event.addToken(new NSHeadGenericToken("Summary", alarms.get(i)));
				// Line numbers start at 1, so the line at index 2 is sent as LineNumber 3.
				event.addToken(new NSHeadGenericToken("LineNumber", i + 1));
				NSHeadGenericEventManager.addEvent(event);
			}
			// Set only after every event has been added, so an exception partway through keeps the
			// old count.
			lines = alarms.size();
		}
		catch (Exception e)
		{
			// Read, decoding and event errors are all wrapped with the file name, and the original
			// error is kept as the cause.
			throw new NSHeadException("Cannot resynchronize from " + file, e);
		}
	}

	public CommandPortMethods getCommandPort()
	{
		return new CommandPortMethods()
		{
			// Public, so CommandPort.call can reach it by reflection as the command "lines" with
			// no arguments.
			public String lines()
			{
				return String.valueOf(lines);
			}
		};
	}

	public void disconnect() throws NSHeadException
	{
		connected = false;
		subscribed = false;
	}

	public void shutdown() throws NSHeadException
	{
		disconnect();
	}

	public void rotateEndpointForFailover() throws NSHeadException
	{
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean isSubscribed()
	{
		return subscribed;
	}

	public String getName()
	{
		return "FileProbe";
	}
}
