/*
 * Keeps one shared, lazily created set of named string values for the probe: JVM system properties
 * act as fallback defaults, every environment variable is layered on top, and an "omnibus.version"
 * entry is added from a RELEASE_ID file under OMNIHOME. Lookups go through getData, so a value set
 * from the environment or by addData shadows a system property of the same name.
 */
package com.velvedex.nsprobe.nshead.utilities;

import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager.LogLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class NSHeadEnvironmentManager{

	private static NSHeadEnvironmentManager instance = null;

	public static NSHeadEnvironmentManager getInstance(){
		if(NSHeadEnvironmentManager.instance == null){
			NSHeadEnvironmentManager.instance = new NSHeadEnvironmentManager();
		}
		return NSHeadEnvironmentManager.instance;
	}

	private Properties data = null;

	private NSHeadEnvironmentManager(){
		this.initialize();
	}

	public void addData(String name, String value){
		this.data.setProperty(name, value);
	}

	public String getData(String name){
		return this.data.getProperty(name);
	}

	public String getOmnibusVersion(){
		String omnibusVersion = "Unknown";
		String releaseIdFile = this.getData("OMNIHOME") + this.getData("file.separator") + "RELEASE_ID";
		NSHeadLogManager.log(LogLevel.INFO, "Opening " + releaseIdFile + " to get the Omnibus version");
		File f = new File(releaseIdFile);
		if(f.exists()){
			try{
				String lineRead = "";
				FileInputStream fis = new FileInputStream(f);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				while((lineRead = br.readLine()) != null){
					if(lineRead.startsWith("Netcool/OMNIbus")){
						int position = lineRead.indexOf("-");
						if(position != -1){
							// "Netcool/OMNIbus" is 15 characters, so index 16 skips the name and
							// one separator; the text up to the first dash is trimmed, e.g.
							// "Netcool/OMNIbus 8.1.0 - x" gives "8.1.0". Reading continues, so the
							// last matching line wins.
							omnibusVersion = lineRead.substring(16, position).trim();
							NSHeadLogManager.log(LogLevel.INFO, "OMNIbus version is : " + omnibusVersion);
						}
					}
				}
				br.close();
			} catch(FileNotFoundException e){
				NSHeadLogManager.log(LogLevel.ERROR, "Unable to find the file : " + e.getLocalizedMessage());
			} catch(IOException e){
				NSHeadLogManager.log(LogLevel.ERROR, "IOException while trying to open the file : " + e.getLocalizedMessage());
			}
		}
		return omnibusVersion;
	}

	private void initialize(){
		Properties nativeEnvProperties = System.getProperties();
		// System properties are passed as defaults rather than copied in, so getProperty falls
		// back to them only when no own entry exists.
		this.data = new Properties(nativeEnvProperties);
		Map<String, String> env = System.getenv();
		String variable = "";
		for(Iterator<String> iterator = env.keySet().iterator(); iterator.hasNext();){
			variable = iterator.next();
			this.data.setProperty(variable, env.get(variable));
		}
		// Runs after the environment loop so that an OMNIHOME environment variable is visible when
		// the release file path is built.
		this.addData("omnibus.version", this.getOmnibusVersion());
	}

	public void printAllData(){
		NSHeadLogManager.log(LogLevel.DEBUG, "EnvironmentManager : printing all available data");
		// Properties.keySet holds only own entries, so the system-property defaults are not listed
		// here.
		TreeSet<Object> sortedKeys = new TreeSet<Object>(this.data.keySet());
		String key = "";
		for(Iterator<Object> iterator = sortedKeys.iterator(); iterator.hasNext();){
			key = (String) iterator.next();
			NSHeadLogManager.log(LogLevel.DEBUG, key + " : " + this.data.get(key));
		}
	}

	public void printLocalData(){
		NSHeadLogManager.log(LogLevel.INFO, "Probe is running on : " + this.getData("os.name"));
		NSHeadLogManager.log(LogLevel.INFO, "Probe is using java " + this.getData("java.version") + ", from this directory : " + this.getData("java.home"));
	}

}
