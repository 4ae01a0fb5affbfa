package com.velvedex.nsprobe.nshead.events;

import java.util.ArrayList;

/**
 * A class to facilitate the storage of generic
 * events and client side handling of these 
 * events. The goal is to offer NSHEAD the 
 * ability to handle heterogeneous events of many
 * different types, not just Netcool ObjectServer events.
 */

public class NSHeadGenericEvent 
{
	private ArrayList<NSHeadGenericToken> tokens = null;
	private boolean resyncEvent = false;
		
	public NSHeadGenericEvent(boolean _resyncEvent)
	{
		resyncEvent = _resyncEvent;
		tokens = new ArrayList<NSHeadGenericToken>(100);
	}

	public void addToken(NSHeadGenericToken token)
	{
		tokens.add(token);
	}

	public ArrayList<NSHeadGenericToken> getTokens()
	{
		return tokens;
	}
	
	public boolean isResyncEvent()
	{
		return resyncEvent;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer("Resync: ").append(resyncEvent).append('\n');
		
		for(NSHeadGenericToken token : tokens)
			sb.append(token.getKey()).append('\t').append(token.getValue()).append('\n');
			
		return sb.toString();
	}
}
