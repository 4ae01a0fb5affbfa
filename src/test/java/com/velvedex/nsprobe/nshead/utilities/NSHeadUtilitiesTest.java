/*
 * Tests two NSHead utility singletons, with the log queue initialized before each test.
 * NSHeadDataManager reads key=value pairs from the file named by the DataBackupFile property and
 * writes new values back into it, keeping existing keys. NSHeadEnvironmentManager reads the
 * version from RELEASE_ID under OMNIHOME.
 */
package com.velvedex.nsprobe.nshead.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvedex.nsprobe.StandIn;
import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import com.velvedex.nsprobe.nshead.properties.NSHeadProperty;
import com.velvedex.nsprobe.nshead.properties.NSHeadPropertyManager;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NSHeadUtilitiesTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void logQueue()
	{
		NSHeadLogManager.initializeQueue();
	}

	@Test
	void dataManagerLoadsTheBackupFileAndSavesToIt() throws Throwable
	{
		Path backup = Files.write(dir.resolve("probe.bak"), List.of("earlier=1"));
		// The context and the DataBackupFile property are provided before getInstance, so the data
		// manager can find the backup path when it loads.
		NSHeadPropertyManager.provideContext(StandIn.context());
		NSHeadPropertyManager.addProperty(new NSHeadProperty("DataBackupFile", backup.toString(), NSHeadProperty.PropertyType.STRING, "-databackupfile", "Backup file"));

		NSHeadDataManager data = NSHeadDataManager.getInstance();
		assertEquals("1", data.getData("earlier"));
		data.saveData("monitor", "12:00");

		// Reading the file back with java.util.Properties shows the save kept the earlier key next
		// to the new one.
		Properties saved = new Properties();
		try (Reader reader = Files.newBufferedReader(backup))
		{
			saved.load(reader);
		}
		assertEquals("12:00", saved.getProperty("monitor"));
		assertEquals("1", saved.getProperty("earlier"));
	}

	@Test
	void omnibusVersionIsReadFromReleaseId() throws Exception
	{
		NSHeadEnvironmentManager environment = NSHeadEnvironmentManager.getInstance();
		environment.addData("OMNIHOME", dir.toString());
		// With no RELEASE_ID file present, the version is "Unknown".
		assertEquals("Unknown", environment.getOmnibusVersion());

		// The version 8.1.0 is picked out of the second line; the first line carries no version.
		Files.write(dir.resolve("RELEASE_ID"), List.of("Release notes", "Netcool/OMNIbus 8.1.0 - Core Linux"));
		assertEquals("8.1.0", environment.getOmnibusVersion());
	}
}
