package com.velvedex.nsprobe.nshead.messages;

/**
 * A message to the NSHead message loop: what happened and why.
 */
public class NSHeadMessage
{
	public enum MessageType
	{
		FATALERROR,
		EXITREQUEST,
		RESYNCREQUEST
	}

	private final MessageType type;

	private final String message;

	public NSHeadMessage(MessageType type, String message)
	{
		this.type = type;
		this.message = message;
	}

	public MessageType getType()
	{
		return type;
	}

	public String getMessage()
	{
		return message;
	}
}
