/*
 * Holds an immutable key and value pair, turning boolean, int and long values into text at
 * construction.
 */
package com.velvedex.nsprobe.nshead.events;

public class NSHeadGenericToken 
{
	private final String key;
	private final String value;
	
	public NSHeadGenericToken(String _key, boolean _value)
	{
		this.key = _key;
		// Concatenation gives "true" or "false" here, and decimal text such as "-42" in the int
		// and long constructors.
		this.value = _value + "";
	}
	
	public NSHeadGenericToken(String _key, int _value)
	{
		this.key = _key;
		this.value = _value + "";
	}
	
	public NSHeadGenericToken(String _key, long _value)
	{
		this.key = _key;
		this.value = _value + "";
	}
	
	public NSHeadGenericToken(String _key, String _value)
	{
		this.key = _key;
		// Stored as given, so a null value stays null.
		this.value = _value;
	}
	
	public String getKey()
	{
		return this.key;
	}
	
	public String getValue()
	{
		return this.value;
	}
}
