/*
 * Wraps the NSProbe lifecycle around a protocol-specific NSHeadSpecificProbe, which supplies extra
 * properties, endpoint rotation and its own shutdown. CreateProperties starts the log consumer and
 * registers the generic and probe-specific properties. The constructor then caches the retry
 * settings. GetEvents starts the worker threads and blocks on the message queue, shutting down on
 * a fatal error or exit request and forwarding resync requests. shouldReconnect waits between
 * attempts with a constant or doubling delay, bounded by RetryMaxTime. The inRetry flag links the
 * two: it is set by the first shouldReconnect and makes later GetEvents passes skip restarting the
 * consumer threads.
 */
package com.velvedex.nsprobe.nshead;

import com.velvedex.NException;
import com.velvedex.nsprobe.NSProbe;
import com.velvedex.nsprobe.NSProbeContext;
import com.velvedex.nsprobe.NSProbeSession;
import com.velvedex.nsprobe.nshead.events.NSHeadGenericEventConsumer;
import com.velvedex.nsprobe.nshead.events.NSHeadGenericEventManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogObjectConsumer;
import com.velvedex.nsprobe.nshead.logging.NSHeadProbeWatchManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadProbeWatchObjectConsumer;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessage;
import com.velvedex.nsprobe.nshead.messages.NSHeadMessageManager;
import com.velvedex.nsprobe.nshead.properties.NSHeadProperty;
import com.velvedex.nsprobe.nshead.properties.NSHeadPropertyManager;
import com.velvedex.nsprobe.nshead.threading.NSHeadRunningThreadDescription;
import com.velvedex.nsprobe.nshead.utilities.NSHeadDataManager;
import com.velvedex.nsprobe.nshead.utilities.NSHeadEnvironmentManager;
import com.velvedex.probes.cli.CommandPort;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class wraps NSProbe. It fulfills most of the requirements of a probe (except connecting) and leaves the protocol specific details up to the
 * NSHeadSpecificProbe it is given.
 * 
 */
public class NSHead extends NSProbe
{
	/**
	 * Stored by GetEvents and handed to the probe watch, generic event and initialisation threads
	 * it creates.
	 */
	private NSProbeSession probeSession = null;

	/**
	 * Stored by CreateProperties and again by GetEvents; it is null until CreateProperties runs,
	 * so setNSProbeEventQueueSize and StartupHook depend on that call coming first.
	 */
	private NSProbeContext probeContext = null;

	/**
	 * Consulted for extra properties in CreateProperties, for endpoint rotation in shouldReconnect
	 * and for the final shutdown in shutdownProbe.
	 */
	private NSHeadSpecificProbe theProbe = null;

	private CommandPort commandPort = null;

	/**
	 * Replaced on every GetEvents call; shutdownProbe stops only the most recent instance.
	 */
	private volatile NSHeadRunningThreadDescription shouldContinueThread = null;

	/**
	 * Replaced on every GetEvents call; shutdownProbe and requestResync act on the most recent
	 * instance.
	 */
	private volatile NSHeadRunningThreadDescription probeInitialisationThread = null;

	/**
	 * Started in CreateProperties and stopped last in shutdownNSHead, so log messages from the
	 * other shutdowns can still be consumed.
	 */
	private NSHeadRunningThreadDescription logConsumerThread = null;

	/**
	 * Created only on a GetEvents pass made while inRetry is false, so it survives reconnections.
	 */
	private NSHeadRunningThreadDescription probeWatchConsumerThread = null;

	private NSHeadRunningThreadDescription genericEventConsumerThread = null;

	/**
	 * Time of the first failed attempt in the current retry run; it is set only while inRetry is
	 * false.
	 */
	private long retryStartTimeMs;

	/**
	 * Deadline for reconnection; Long.MAX_VALUE when RetryMaxTime is 0, so the deadline check
	 * never fires.
	 */
	private long retryEndTimeMs;

	/**
	 * Seconds to wait before the next attempt; with RetryConstantWait 0 it goes 1, 2, 4, 8 across
	 * successive calls.
	 */
	private int retryWait = 1;
	
	/**
	 * False until the first shouldReconnect call sets it; nothing in this class clears it except
	 * setInRetry.
	 */
	private boolean inRetry = false;

	private final boolean enableEndpointFailover;
	/**
	 * Cached retry property values
	 * 
	 */
	private final boolean shouldRetry;

	/**
	 * Seconds; 0 means no limit.
	 */
	private final int retryMaxTime;

	/**
	 * Seconds; 0 selects the doubling delay.
	 */
	private final int retryConstantWait;

	/**
	 * Calls initialise and caches the retry related properties
	 * 
	 * @param name
	 * @param description
	 * @param hostname
	 * @param endpoints
	 * @param theProbe
	 * @throws Throwable
	 */
	public NSHead(String name, String description, String hostname, String[] endpoints, NSHeadSpecificProbe theProbe) throws Throwable
	{
		super();
		this.theProbe = theProbe;
		
		try
		{
			// If this throws NException, the error is logged, any consumer threads already started
			// are stopped, and the exception is rethrown, so no object is returned.
			initialise(name, description, hostname, endpoints);
		}
		catch (NException e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception starting probe: " + e.getLocalizedMessage() + ". Please check Object Server connectivity");
			shutdownNSHead();
			throw e;
		}

		// Retry is stored as the string "true" or "false"; parseBoolean treats anything other than
		// "true" (ignoring case) as false.
		this.shouldRetry = Boolean.parseBoolean((String) NSHeadPropertyManager.getProperty("Retry", NSHeadProperty.PropertyType.STRING));
		// These are read after initialise, so the registered values, including any command-line
		// override, are what gets cached.
		this.retryMaxTime = (Integer) NSHeadPropertyManager.getProperty("RetryMaxTime", NSHeadProperty.PropertyType.INTEGER);
		this.retryConstantWait = (Integer) NSHeadPropertyManager.getProperty("RetryConstantWait", NSHeadProperty.PropertyType.INTEGER);
		
		this.enableEndpointFailover = Boolean.parseBoolean((String) NSHeadPropertyManager.getProperty("EnableEndpointFailover", NSHeadProperty.PropertyType.STRING));
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Creates the "generic" properties that every NSHead derivative will need
	 * 
	 * @throws Throwable 
	 * 
	 */
	private void createGenericProperties() throws Throwable
	{
		// Each generic property has a default value, a command-line flag and a help text.
		NSHeadPropertyManager.addProperty(new NSHeadProperty("Inactivity", 0,
		        NSHeadProperty.PropertyType.INTEGER, "-inactivity", "This is the number of seconds of silence the probe will allow before disconnecting. 0 Disables this feature"));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("Agentheartbeat", 60,
		        NSHeadProperty.PropertyType.INTEGER, "-agentheartbeat", "Interval in seconds between pinging the Server"));

		// Two flags drive one property: -retry sets it to "true" and -noretry sets it to "false".
		NSHeadPropertyManager.addProperty(new NSHeadProperty("Retry", "false", NSHeadProperty.PropertyType.STRING, new NSHeadProperty.NSHeadPropertyFlag("-retry",
		        "Retry on error", "true"), new NSHeadProperty.NSHeadPropertyFlag("-noretry", "Don't retry on error", "false")));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("RetryMaxTime", 9000,
		        NSHeadProperty.PropertyType.INTEGER, "-retrymaxtime",
		        "Maximum time for probe to perform reconnection attempts to target system. Time is in seconds. 0 disables this feature, then no limit and probe retries infinitely"));

		NSHeadPropertyManager
		        .addProperty(new NSHeadProperty("RetryConstantWait", 0, NSHeadProperty.PropertyType.INTEGER, "-retryconstantwait",
		                "Probe will constantly wait for specified number of seconds between successive retry connection attempts to target system. 0 disables this feature, then exponential retry wait is applied"));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("EncodingStandard", "ISO-8859-1", NSHeadProperty.PropertyType.STRING, "-encodingstandard",
		        "The character Encoding Standard. Default ISO-8859-1 covers Latin alphabet 1"));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("Resync", "true", NSHeadProperty.PropertyType.STRING, new NSHeadProperty.NSHeadPropertyFlag("-resync",
		        "Perform a resynchronization to retrieve existing alarms at startup", "true"), new NSHeadProperty.NSHeadPropertyFlag("-noresync",
		        "Do not perform a resynchronization at startup", "false")));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("ResyncInterval", 0,
		        NSHeadProperty.PropertyType.INTEGER, "-resyncinterval", "Perform successive probe resync requests. Interval is in seconds. 0 disables this feature"));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("ResyncBatchSize", 100,
		        NSHeadProperty.PropertyType.INTEGER, "-resyncbatchsize", "Maximum number of alarms to retrieve in each batch of resync alarms"));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("CommandPort", 6970,
		        NSHeadProperty.PropertyType.INTEGER, "-commandport", "Port number on which the probe will listen for commands"));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("CommandPortLimit", 10,
		        NSHeadProperty.PropertyType.INTEGER, "-commandportlimit", "Maximum number of command port sessions"));

		NSHeadPropertyManager.addProperty(new NSHeadProperty("EnableEndpointFailover", "false", NSHeadProperty.PropertyType.STRING, "-enableendpointfailover", "Whether to attempt to failover to a subsequent endpoint"));
		
		// The backup path is built from OMNIHOME and the current Name property; for example, name
		// p with separator / gives OMNIHOME/var/p.bak.
		String omnihome = NSHeadEnvironmentManager
		        .getInstance().getData("OMNIHOME"), fs = NSHeadEnvironmentManager.getInstance().getData("file.separator"), probename = (String) NSHeadPropertyManager
		        .getProperty("Name", NSHeadProperty.PropertyType.STRING), bakname = omnihome + fs + "var" + fs + probename + ".bak";
		NSHeadPropertyManager
		        .addProperty(new NSHeadProperty("DataBackupFile", bakname, NSHeadProperty.PropertyType.STRING, "-databackupfile",
		                "Name of a file that will hold some backup information relative to the probe. This file will be created under $OMNIHOME/var"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velvedex.nsprobe.NSProbe#CreateProperties(com.velvedex.nsprobe.NSProbeContext)
	 */
	@Override
	protected void CreateProperties(NSProbeContext context) throws Throwable
	{
		// Always call super.CreateProperties first
		super.CreateProperties(context);

		this.probeContext = context;
		
		// The log queue and its consumer start before any property is registered, so logging from
		// the property setup has a consumer.
		NSHeadLogManager.initializeQueue();
		logConsumerThread = new NSHeadRunningThreadDescription(new NSHeadLogObjectConsumer(context));
		logConsumerThread.startThread();

		NSHeadPropertyManager.provideContext(context);

		// Generic properties are registered before the probe's own, in list order.
		createGenericProperties();

		ArrayList<NSHeadProperty> alProps = theProbe.getProperties();

		// A null list from the probe means it has no extra properties.
		if (alProps != null)
		{
			Iterator<NSHeadProperty> iter = alProps.iterator();

			while (iter.hasNext())
			{
				NSHeadProperty property = iter.next();

				NSHeadPropertyManager.addProperty(property);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velvedex.nsprobe.NSProbe#GetEvents(com.velvedex.nsprobe.NSProbeContext, com.velvedex.nsprobe.NSProbeSession)
	 */
	@Override
	protected void GetEvents(NSProbeContext context, NSProbeSession session) throws Throwable
	{
		this.probeContext = context;
		this.probeSession = session;

		// Consumer threads are created only on the first pass; later passes after a reconnect
		// reuse the running ones.
		if (!inRetry)
		{
			/**
			 * Start the probe watch logging consumer thread
			 * 
			 */
			NSHeadProbeWatchManager.initializeQueue();
			probeWatchConsumerThread = new NSHeadRunningThreadDescription(new NSHeadProbeWatchObjectConsumer(this.probeSession));
			probeWatchConsumerThread.startThread();
			
			/**
			 * Start the generic event consumer thread
			 * 
			 */
			NSHeadGenericEventManager.initializeQueue();
			genericEventConsumerThread = new NSHeadRunningThreadDescription(new NSHeadGenericEventConsumer(this.probeSession));
			genericEventConsumerThread.startThread();
		}
		/**
		 * Messaging
		 * 
		 */
		NSHeadMessageManager.initializeQueue();
		/**
		 * Print Environment Attributes
		 * 
		 */
		NSHeadEnvironmentManager.getInstance().printLocalData();
		/**
		 * Start the NSShouldContinueThread
		 * 
		 */
		NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Starting NSShouldContinueThread.");
		// A fresh should-continue thread and initialisation thread are started on every pass,
		// including passes after a reconnect.
		this.shouldContinueThread = new NSHeadRunningThreadDescription(new NSHeadShouldContinueThread(this.probeContext));
		shouldContinueThread.startThread();
		/**
		 * Start the NSProbe Initialisation Thread
		 * 
		 */
		NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Initialising Connection to System.");
		// The initialisation thread receives this object and the current session and context.
		this.probeInitialisationThread = new NSHeadRunningThreadDescription(new NSHeadProbeInitialisationThread(this, this.probeContext, this.probeSession));
		probeInitialisationThread.startThread();

		NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Blocking on message queue");

		boolean loop = true;

		// Per the log line above, getMessage waits for the next message; the loop also ends once
		// the context reports that the probe should stop.
		while (probeContext.shouldContinue() && loop)
		{
			NSHeadMessage message = NSHeadMessageManager.getMessage();
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Found message of type " + message.getType() + ": " + message.getMessage());
			switch (message.getType())
			{
			// The probe-facing threads are shut down first, then an Exception carrying the message
			// text propagates out of GetEvents.
			case FATALERROR:
				shutdownProbe();
				loop = false;
				throw handleError(message);
			// Exit requests shut down the probe-facing threads and return normally.
			case EXITREQUEST:
				shutdownProbe();
				loop = false;
				break;
			// The boolean result of requestResync is not used here.
			case RESYNCREQUEST:
				requestResync();
				break;
			}
		}
	}

	protected NSHeadSpecificProbe getTheProbe()
	{
		return theProbe;
	}

	/**
	 * Only the message text is carried into the exception; the message type is dropped.
	 */
	private Exception handleError(NSHeadMessage message)
	{
		return new Exception(message.getMessage());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	public void run() throws Throwable
	{
		super.run();
	}

	/**
	 * Sets the size of the probe context's event queue. This value is in number of events.
	 * 
	 * @param size
	 * @throws Exception
	 */
	public void setNSProbeEventQueueSize(int size) throws Exception
	{
		// Requires probeContext, which CreateProperties sets.
		probeContext.setEventQueueSize(size);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velvedex.nsprobe.NSProbe#shouldReconnect(com.velvedex.nsprobe.NSProbeContext)
	 */
	@Override
	protected boolean shouldReconnect(NSProbeContext context) throws Throwable
	{
		// The three-argument version ignores both name arguments, so the empty strings have no
		// effect.
		return shouldReconnect(context, "", "");
	}

	/**
	 * Manages the retry
	 * 
	 * 
	 */
	@Override
	protected boolean shouldReconnect(NSProbeContext context, String propCountName, String propDelayName) throws Throwable
	{
	    // With Retry off, the method returns false immediately, without waiting or rotating
	    // endpoints.
	    if (shouldRetry)
	    {
	        NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Retry is true, will reconnect");
	        
	        if (enableEndpointFailover)
	        {
	            NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Rotating probe endpoint for failover");
	            
	            // Rotation happens before the wait, so the next attempt targets the next endpoint.
	            try
	            {
	                /**
	                 * Don't let exceptions of this one stop the probe reconnecting
	                 *
	                 */
	                this.theProbe.rotateEndpointForFailover();
	            }
	            catch (Exception e)
	            {
	                NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception rotating endpoint " + e);
	            }
	        }
	    }
	    else
	    {
	         NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Retry is false, will not reconnect");
	         
	         return false;
	    }
	    
		/**
		 * Current Time
		 * 
		 */
		long currentTimeMS = System.currentTimeMillis();
		/**
		 * If the variables indicate the attempt is the first one, record the start time
		 * 
		 */
		if (!inRetry)
		{
			// The retry window and starting delay are fixed only on the first call of a retry run.
			retryStartTimeMs = currentTimeMS;
			/**
			 * If retrymaxtime property is 0 - initialise to maximum possible timeout
			 * 
			 */
			if (retryMaxTime == 0)
			{
				retryEndTimeMs = Long.MAX_VALUE;
			}
			else
			{
				// 1000L keeps the multiplication in long arithmetic; for example, RetryMaxTime
				// 9000 gives a deadline 9,000,000 ms after the first failure.
				retryEndTimeMs = retryStartTimeMs + (retryMaxTime * 1000L);
			}
			/**
			 * If retryconstantwait property is 0, retryWait becomes 1, for exponential back-off logic which follows
			 * 
			 */
			if (retryConstantWait == 0)
			{
				retryWait = 1;
			}
			else
			{
				// With a constant wait, retryWait stays at this value because the doubling below
				// is skipped.
				retryWait = retryConstantWait;
			}
			
			inRetry = true;
		}

		/**
		 * Target time to wait until
		 * 
		 */
		long endWaitTimeMS = currentTimeMS + (retryWait * 1000L);

		// Only logs; this condition is true whenever retryWait is positive and the deadline has
		// not passed.
		if ((currentTimeMS < endWaitTimeMS) && (currentTimeMS < retryEndTimeMs))
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Retry sleep period is " + retryWait + " seconds.");
		}

		// The wait runs in one-second sleeps so a stop request or the deadline ends it within
		// about a second; an interrupted sleep leaves currentTimeMS unchanged and the loop sleeps
		// again.
		while ((currentTimeMS < endWaitTimeMS) && (currentTimeMS < retryEndTimeMs) && (probeContext.shouldContinue()))
		{
			try
			{
				Thread.sleep(1000);
				currentTimeMS = System.currentTimeMillis();
			}
			catch (Exception ex)
			{
				NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Sleep interrupted");
			}
		}

		// A stop request takes priority over the deadline check below.
		if (!probeContext.shouldContinue())
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.INFO, "Probe is interrupted, connection retry is now discontinued");
			return false;
		}

		// For example, with RetryMaxTime 10 and failures at 0, 1, 3 and 7 s, the waits are 1, 2
		// and 4 s; the fourth wait of 8 s is cut at the 10 s deadline, and false is returned.
		if (currentTimeMS >= retryEndTimeMs)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.INFO, "RetryMaxTime has elapsed, connection retry is now discontinued");
			return false;
		}

		/**
		 * If retryConstantWait property is 0 - Retry wait is doubled every time for exponential back-off
		 * 
		 */
		if (retryConstantWait == 0)
		{
			// Doubling happens after a successful wait, so the next call waits twice as long.
			retryWait = retryWait * 2;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velvedex.nsprobe.NSProbe#ShutdownHook(com.velvedex.nsprobe.NSProbeContext)
	 */
	@Override
	protected void ShutdownHook(NSProbeContext context) throws Throwable
	{
		// The parent hook runs first; then the OS-facing consumer threads and the data manager are
		// stopped.
		super.ShutdownHook(context);
		
		NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Probe shutting down");

		shutdownNSHead();
	}

	/**
	 * Stops consumer threads in a fixed order, each interrupted and then joined, with the log
	 * consumer last; each null check covers threads that were never started.
	 */
	public void shutdownNSHead()
	{
		try
		{
			/**
			 * Stop the probe watch consumer thread
			 * 
			 */
			if (probeWatchConsumerThread != null)
			{
				probeWatchConsumerThread.interruptAndExit();
				probeWatchConsumerThread.joinThread();
			}
			/**
			 * Stop the generic event consumer thread
			 * 
			 */
			if (genericEventConsumerThread != null)
			{
				genericEventConsumerThread.interruptAndExit();
				genericEventConsumerThread.joinThread();
			}
			/**
			 * Stop the logging thread last so it can log the shutdown
			 * 
			 */
			if (logConsumerThread != null)
			{
				logConsumerThread.interruptAndExit();
				logConsumerThread.joinThread();
			}
			/**
			 * Shutdown the Data Manager
			 * 
			 */
			NSHeadDataManager.getInstance().shutdown();
		}
		catch (InterruptedException e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception joining OS facing threads " + e.getLocalizedMessage());
		}
	}

	/**
	 * a helper method to shutdown
	 * 
	 */
	protected void shutdownProbe()
	{
		// Stops the probe-facing threads and then the specific probe; it dereferences
		// probeInitialisationThread directly, so it must run only after GetEvents has started that
		// thread.
		try
		{
			/**
			 * Shutdown the Probe Initialisation Thread
			 * 
			 */
			probeInitialisationThread.interruptAndExit();
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Joining probe initialisation thread");
			probeInitialisationThread.joinThread();
			/**
			 * Shutdown the NSHeadShouldContinueThread
			 * 
			 */
			if (this.shouldContinueThread != null)
			{
				shouldContinueThread.interruptAndExit();
				NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Joining should continue thread");
				shouldContinueThread.joinThread();
			}
		}
		catch (InterruptedException e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception joining probe facing threads " + e.getLocalizedMessage());
		}
		// theProbe.shutdown runs even when a join above was interrupted; its exceptions are
		// logged, not rethrown.
		NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Shutting down probe");
		try
		{
			theProbe.shutdown();
		}
		catch (NSHeadException e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "NSHeadException on shutdown - " + e.getMessage());
		}
		catch (Exception e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception on shutdown - " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velvedex.nsprobe.NSProbe#StartupHook(com.velvedex.nsprobe.NSProbeContext)
	 */
	@Override
	protected void StartupHook(NSProbeContext context) throws Throwable
	{
		super.StartupHook(context);

		NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Enabling Protocol Optimisation");
		// Uses the stored probeContext rather than the context argument, so CreateProperties must
		// already have stored it.
		this.probeContext.setOptimize(true);

		NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Probe is Initialising");
	}

	/**
	 * Asks the resync interval thread of the probe initialisation thread for a resync
	 * 
	 */
	private boolean requestResync()
	{
		// Follows the current initialisation thread to its resync interval thread; both casts
		// assume the controllable objects have these types.
		NSHeadProbeInitialisationThread probeInitialisationThread = (NSHeadProbeInitialisationThread) this.probeInitialisationThread.getControllableObject();
		NSHeadResyncIntervalThread resyncIntervalThread = (NSHeadResyncIntervalThread) probeInitialisationThread.getResyncIntervalThread().getControllableObject();
		return resyncIntervalThread.requestResync();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return super.toString();
	}

	public boolean isInRetry()
	{
		return inRetry;
	}

	/**
	 * Clearing this makes the next GetEvents start new consumer threads and the next
	 * shouldReconnect start a new retry window with a fresh delay.
	 */
	public void setInRetry(boolean inRetry)
	{
		this.inRetry = inRetry;
	}

	public void setCommandPort(CommandPort commandPort)
	{
		// Stored for callers only; nothing else in this class uses it.
		this.commandPort = commandPort;
	}

	public CommandPort getCommandPort()
	{
		return commandPort;
	}
}
