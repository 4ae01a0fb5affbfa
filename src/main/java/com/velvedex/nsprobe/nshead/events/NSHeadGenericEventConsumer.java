package com.velvedex.nsprobe.nshead.events;

import com.velvedex.nsprobe.NSProbeEvent;
import com.velvedex.nsprobe.NSProbeSession;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.threading.NSHeadControllableObject;

import java.util.ArrayList;

/** 
 * Event handler for NSHead. The intention here is to read from the EVENTQUEUE,
 * and generate NSProbeEvent objects based on the <key, value> pairs contained within
 * the NSHeadGenericEvent retrieved from the EVENTQUEUE.
 */

public class NSHeadGenericEventConsumer 
	implements NSHeadControllableObject
{
	private final NSProbeSession session;
	/**
	 * Set true in the constructor so run enters its loop; only exit clears it.
	 */
	private volatile boolean running = false;
	
	public NSHeadGenericEventConsumer(NSProbeSession session)
	{
		this.session = session;
		running = true;
	}
	
	public void exit()
	{
		running = false;
		
		// The flag is cleared before the wake-up event is queued, so the consumer that takes that
		// event sees false and skips it.
		try
		{
			//Wakes up the consumer blocked on the queue
			NSHeadGenericEventManager.addEvent(new NSHeadGenericEvent(false));
		}
		catch (Exception _e) {}
	}
	
	/**
	 * This is the event processing method which is called from the
	 * run method (i.e. when an event is retrieved from the queue
	 * and needs processing). This allows the core event processing
	 * code to be functionally isolated from the logic which retrieves
	 * the events. 
	 */
	public boolean processEventNonnative(NSHeadGenericEvent genericEvent) throws Exception
	{
		NSProbeEvent nativeEvent = null;
		
		//Start logic to convert genericEvent into NSProbeEvent
		ArrayList<NSHeadGenericToken> tokenArray = genericEvent.getTokens();
			
		try
		{
			nativeEvent = new NSProbeEvent(session);
			
			for(NSHeadGenericToken token : tokenArray)
			{
				nativeEvent.setElement(token.getKey(), token.getValue());
			}
			
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Processing Alert...");
			
			nativeEvent.setEventTimes();
			
			nativeEvent.process();

			NSHeadLogManager.log(NSHeadLogManager.LogLevel.DEBUG, "Sending Alert...");
			
			nativeEvent.destroy();
			
			return true;
		}
		catch (Exception e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Failed to send event : " + e);
			// Rethrown so callers see the failure; run catches it and moves on to the next event.
			throw e;
		}
	}
	
	public void reset()
	{
		
	}
	
	/**
	 * The primary thread for this class. 
	 */
	public void run()
	{
		try
		{
			while(running)
			{
				NSHeadGenericEvent event = NSHeadGenericEventManager.getGenericEvent();
				
				//If an exit event, ignore
				if(running)
				{
					try
					{
						processEventNonnative(event);
					}
					catch(Exception e)
					{
						//Already logged; go on with the next event
					}
				}
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt while waiting on the queue ends this thread; no further events are
			// consumed.
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.INFO, "Interrupted Exception in " + this.getClass().getSimpleName() + " - " + e.getMessage());
		}
		catch(Exception e)
		{
			NSHeadLogManager.log(NSHeadLogManager.LogLevel.ERROR, "Exception in " + this.getClass().getSimpleName() + " - " + e.getMessage());
		}
	}
}
