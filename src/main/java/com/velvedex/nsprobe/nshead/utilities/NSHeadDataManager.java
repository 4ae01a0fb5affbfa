/*
 * Keeps string key/value pairs in memory in a single shared instance and mirrors them to a
 * properties file whose path comes from the "DataBackupFile" setting. The first getInstance call
 * runs initialize, which loads any existing file and then reopens it for writing. The object keeps
 * one output stream and its channel open for its lifetime. Each saveData call stores one entry and
 * rewrites the whole file; shutdown rewrites it once more and closes the stream. removeData
 * changes only memory, so a removal reaches the file at the next save.
 */
package com.velvedex.nsprobe.nshead.utilities;

import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager.LogLevel;
import com.velvedex.nsprobe.nshead.properties.NSHeadProperty.PropertyType;
import com.velvedex.nsprobe.nshead.properties.NSHeadPropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class NSHeadDataManager{

	private static NSHeadDataManager instance = null;

	/**
	 * The first call builds the instance and reads the backup file; later calls return that same
	 * object.
	 */
	public static NSHeadDataManager getInstance(){
		if(NSHeadDataManager.instance == null){
			NSHeadDataManager.instance = new NSHeadDataManager();
		}
		return NSHeadDataManager.instance;
	}

	private Properties data = null;

	private String backupFile = "";

	private FileOutputStream fos = null;

	private FileChannel fc = null;

	private NSHeadDataManager(){
		this.initialize();
	}

	public String getData(String key){
		// Properties.getProperty gives null for an absent key, so the empty string comes back only
		// when no map exists.
		String retrievedData = "";
		NSHeadLogManager.log(LogLevel.DEBUG, "DataManager - getData : " + key);
		if(this.data != null){
			retrievedData = this.data.getProperty(key);
		} else{
			NSHeadLogManager.log(LogLevel.ERROR, "DataManager doesn't seem to have a saved value for " + key);
			NSHeadLogManager.log(LogLevel.ERROR, "It could be there was a problem loading the data from the backup file");
			NSHeadLogManager.log(LogLevel.ERROR, "Please check if " + this.backupFile + " exists, and has read permissions");
		}
		return retrievedData;
	}

	public Enumeration<?> getNames(){
		// Callers get null rather than an empty enumeration when no map exists.
		Enumeration<?> data = null;
		if(this.data != null){
			data = this.data.propertyNames();
		} else{
			NSHeadLogManager.log(LogLevel.DEBUG, "DataManager - getNames : the DataManager doesn't hold any data");
		}
		return data;
	}

	private void initialize(){
		this.backupFile = (String) NSHeadPropertyManager.getProperty("DataBackupFile", PropertyType.STRING);
		NSHeadLogManager.log(LogLevel.DEBUG, "Backup file is " + this.backupFile);
		this.data = new Properties();
		File f = new File(this.backupFile);
		// Loading must come before the output stream is opened below, because a FileOutputStream
		// opened without append empties the file at once and the saved entries would be lost.
		if(f.exists()){
			this.loadFromFile();
		}
		try{
			this.fos = new FileOutputStream(this.backupFile);
			this.fc = this.fos.getChannel();
		} catch(FileNotFoundException e){
			NSHeadLogManager.log(LogLevel.ERROR, "Cannot find the file, or cannot open the file : " + e.getLocalizedMessage());
		}
	}

	private boolean loadFromFile(){
		NSHeadLogManager.log(LogLevel.DEBUG, "DataManager - loadFromFile");
		boolean loaded = false;
		try{
			FileInputStream fis = new FileInputStream(this.backupFile);
			this.data.load(fis);
			fis.close();
			loaded = true;
		} catch(FileNotFoundException e){
			NSHeadLogManager.log(LogLevel.ERROR, "Cannot find the file, or cannot open the file : " + e.getLocalizedMessage());
		} catch(IOException e){
			NSHeadLogManager.log(LogLevel.ERROR, "An I/O error occurs while writing the stream header : " + e.getLocalizedMessage());
		}
		if(this.data == null){
			NSHeadLogManager.log(LogLevel.ERROR, "Data hasn't been retrieved from the backup file");
		}
		return loaded;
	}

	public void printData(){
		NSHeadLogManager.log(LogLevel.DEBUG, "Printing out the data to be backed up");
		// Keys are sorted in natural order so the log lists them alphabetically; each is cast to
		// String, which holds for entries added through setProperty.
		TreeSet<Object> sortedKeys = new TreeSet<Object>(this.data.keySet());
		String key = "";
		for(Iterator<Object> iterator = sortedKeys.iterator(); iterator.hasNext();){
			key = (String) iterator.next();
			NSHeadLogManager.log(LogLevel.DEBUG, key + " : " + this.data.get(key));
		}
	}

	public void removeData(String key){
		// An empty key is ignored; a null key throws at equalsIgnoreCase.
		if(this.data != null && !key.equalsIgnoreCase("")){
			if(this.data.remove(key) != null){
				NSHeadLogManager.log(LogLevel.DEBUG, "DataManager - '" + key + "' has been removed");
			} else{
				NSHeadLogManager.log(LogLevel.DEBUG, "DataManager - '" + key + "' hasn't been found, so couldn't be removed.");
			}
		}
	}

	public void saveData(String monitor, String time){

		if(this.data != null){
			// A second save for the same monitor replaces the earlier time.
			this.data.setProperty(monitor, time);
			this.saveToFile(false);
		}
	}

	private boolean saveToFile(boolean destroy){
		boolean saved = false;
		if(this.fos != null && this.fc != null){
			try{
				// truncate the file before writing to it.
				this.fc.truncate(0);
				// The stream shares the channel's position, so writing starts at offset zero and
				// the file holds only the current entries.
				this.fc.position(0);
				this.data.store(this.fos, "Backed up probe Data");
				// The stream stays open between ordinary saves; once closed here, later saves fail
				// with an IOException and log that nothing was backed up.
				if(destroy){
					this.fos.close();
				}
				saved = true;
			} catch(IOException e){
				NSHeadLogManager.log(LogLevel.ERROR, "An I/O error occurs while writing data to file : " + e.getLocalizedMessage());
			} catch(Exception e){
				NSHeadLogManager.log(LogLevel.ERROR, "Exception while trying to save data to file : " + e.getLocalizedMessage());
			}
		}
		if(saved){
			NSHeadLogManager.log(LogLevel.DEBUG, "Data has been backed up");
		} else{
			NSHeadLogManager.log(LogLevel.ERROR, "Data hasn't been backed up");
		}
		return saved;
	}

	public void shutdown(){
		if(this.fos != null){
			this.saveToFile(true);
		}
	}

}
