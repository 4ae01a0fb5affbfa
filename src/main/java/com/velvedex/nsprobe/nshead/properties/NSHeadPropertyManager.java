package com.velvedex.nsprobe.nshead.properties;

import com.velvedex.nsprobe.NSProbeContext;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager.LogLevel;
import com.velvedex.nsprobe.nshead.properties.NSHeadProperty.NSHeadPropertyFlag;
import com.velvedex.nsprobe.nshead.properties.NSHeadProperty.PropertyType;

import java.util.HashMap;

public class NSHeadPropertyManager {

	private static NSProbeContext CONTEXT;
	private static HashMap<String, NSHeadProperty> currentProperties;

	/**
	 * Add a property If the property doesn't already exist in the
	 * NSProbeContext, it will be created, otherwise its value will be updated
	 * 
	 * @param property
	 *            NSHeadProperty
	 * @throws Exception
	 */
	public static void addProperty(NSHeadProperty property) throws Exception{
		if(currentProperties.get(property.getName()) == null){
			createProperty(property);
		} else{
			updateProperty(property);
		}

	}

	/**
	 * Create a property in the NSProbeContext
	 * 
	 * @param property
	 *            NSHeadProperty
	 */
	private static void createProperty(NSHeadProperty property) throws Exception{

		// create desired property in Context
		switch(property.getType()){
		case STRING:
			CONTEXT.propCreate(property.getName());
			CONTEXT.propSetValue(property.getName(), (String) property.getDefaultValue());

			if(!property.hasFlags()){
				CONTEXT.propArgDefine(property.getCmdlineArg(), property.getName(), property.getCmdlineDesc());
			}

			break;
		case INTEGER:
			CONTEXT.propCreateInt(property.getName());
			CONTEXT.propSetValueInt(property.getName(), (Integer) property.getDefaultValue());

			if(!property.hasFlags()){
				CONTEXT.propArgDefineInt(property.getCmdlineArg(), property.getName(), property.getCmdlineDesc());
			}
			break;
		}

		if(property.hasFlags()){
			for(NSHeadPropertyFlag flag:property.getFlags()){
				CONTEXT.propFlagDefine(flag.getArg(), property.getName(), flag.getDesc(), flag.getValue());
			}
		}

		currentProperties.put(property.getName(), property);
	}

	/**
	 * Update the value of an existing property
	 * 
	 * @param property
	 *            NSHeadProperty
	 * @throws Exception
	 */
	private static void updateProperty(NSHeadProperty property) throws Exception{
		switch(property.getType()){
		case STRING:
			CONTEXT.propSetValue(property.getName(), (String) property.getDefaultValue());
			break;
		case INTEGER:
			CONTEXT.propSetValueInt(property.getName(), (Integer) property.getDefaultValue());
			break;
		}
	}

	/**
	 * Get the value of the property from the NSProbeContext
	 * 
	 * @param propertyName
	 *            String
	 * @param propertyType
	 *            PropertyType
	 * @return Object : an Integer or a String, depending on the PropertyType
	 */
	public static Object getProperty(String propertyName, PropertyType propertyType){
		Object returnedObject = null;

		try{
			switch(propertyType){
			case STRING:
				returnedObject = CONTEXT.propGetValue(propertyName);
				break;
			case INTEGER:
				returnedObject = CONTEXT.propGetValueInt(propertyName);
			break;
			}
		} catch(Exception e){
			NSHeadLogManager.log(LogLevel.ERROR, "Exception fetching property: " + propertyName);
		}

		return returnedObject;
	}

	/**
	 * Provide the NSProbeContext
	 * 
	 * @param ctx
	 *            NSProbeContext
	 */
	public static void provideContext(NSProbeContext ctx){
		CONTEXT = ctx;
		currentProperties = new HashMap<String, NSHeadProperty>();
	}
}
