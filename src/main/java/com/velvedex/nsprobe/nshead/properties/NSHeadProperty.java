package com.velvedex.nsprobe.nshead.properties;

public class NSHeadProperty{

	public static class NSHeadPropertyFlag{

		private String arg = "";
		private String desc = "";
		private String value = "";

		/**
		 * Constructor Creates a new instance of NSHeadPropertyFlag
		 * 
		 * @param commandLineArgument
		 *            String
		 * @param description
		 *            String
		 * @param value
		 *            String
		 */
		public NSHeadPropertyFlag(String commandLineArgument, String description, String value){
			arg = commandLineArgument;
			desc = description;
			this.value = value;
		}

		public String getArg(){
			return arg;
		}

		public String getDesc(){
			return desc;
		}

		public String getValue(){
			return value;
		}

	}

	public enum PropertyType{
		INTEGER,
		STRING;
	}
	
	private String name = "";

	private PropertyType type = null;

	private Object defaultValue = null;

	private String cmdlineArg = "";

	private String cmdlineDesc = "";

	private boolean hasFlags = false;

	private NSHeadPropertyFlag[] flags = null;

	/**
	 * Constructor Creates a new instance of NSHeadProperty for custom flags
	 * 
	 * @param name
	 *            String : the name you will use to get this property
	 * @param defaultValue
	 *            Object : the default Value will be an Integer or a String,
	 *            depending on the PropertyType
	 * @param type
	 *            PropertyType
	 * @param flags
	 *            NSHeadPropertyFlag
	 */
	public NSHeadProperty(String name, Object defaultValue, PropertyType type, NSHeadPropertyFlag... flags){
		this.name = name;
		this.defaultValue = defaultValue;
		hasFlags = true;
		this.flags = flags;
		this.type = type;
	}

	/**
	 * Constructor Creates a new instance of NSHeadProperty
	 * 
	 * @param name
	 *            String : the name you will use to get this property
	 * @param defaultValue
	 *            Object : the default Value will be an Integer or a String,
	 *            depending on the PropertyType
	 * @param type
	 *            PropertyType
	 * @param commandLineArgument
	 *            String
	 * @param description
	 *            String
	 */
	public NSHeadProperty(String name, Object defaultValue, PropertyType type, String commandLineArgument, String description){
		this.name = name;
		this.defaultValue = defaultValue;
		cmdlineArg = commandLineArgument;
		cmdlineDesc = description;
		this.type = type;
	}

	public String getCmdlineArg(){
		return cmdlineArg;
	}

	public String getCmdlineDesc(){
		return cmdlineDesc;
	}

	public Object getDefaultValue(){
		return defaultValue;
	}

	public NSHeadPropertyFlag[] getFlags(){
		return flags;
	}

	public String getName(){
		return name;
	}

	public PropertyType getType(){
		return type;
	}

	public boolean hasFlags(){
		return hasFlags;
	}

}
