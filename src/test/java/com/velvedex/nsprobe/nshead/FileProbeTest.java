/*
 * Runs example/FileProbe.java in a separate JVM and checks its combined output and exit code. The
 * child gets target/classes on the classpath, the stubs directory first on PATH, and OMNIHOME
 * under a temporary directory. Run collects output on a background thread, await polls it for how
 * often a fragment appears, and exit waits up to 60 seconds. The tests cover sending lines and
 * stopping at inactivity, command port commands and the session limit, retrying up to a maximum
 * time, deleting the watched file, an unknown option, and exit() on a thread that never ran.
 */
package com.velvedex.nsprobe.nshead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velvedex.nsprobe.nshead.logging.NSHeadLogManager;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NSHead end to end: example/FileProbe.java run as the README runs it, against the stand-in;
 * and the exit of NSHead's threads.
 */
class FileProbeTest
{
	@TempDir
	Path dir;

	private class Run
	{
		final Process process;

		final List<String> output = Collections.synchronizedList(new ArrayList<String>());

		final Thread reader;

		Run(String... args) throws Exception
		{
			// Uses the java launcher of the JDK running the tests to run the source file directly.
			List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes", "example/FileProbe.java"));
			command.addAll(List.of(args));
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
			// stubs goes ahead of the inherited PATH, so commands the example starts are found
			// there first.
			builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
			// Creates omnihome/var and passes its parent, omnihome, as OMNIHOME.
			builder.environment().put("OMNIHOME", Files.createDirectories(dir.resolve("omnihome/var")).getParent().toString());
			process = builder.start();
			// Stdout and stderr are merged. Draining them on a thread keeps the child from
			// blocking on a full pipe.
			reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(output::add));
			reader.start();
		}

		long count(String fragment)
		{
			// Streaming a synchronized list needs an explicit lock, because the reader thread may
			// add lines while they are counted.
			synchronized (output)
			{
				return output.stream().filter(line -> line.contains(fragment)).count();
			}
		}

		void await(String fragment, int times) throws InterruptedException
		{
			// Polls up to 300 times at 100 ms, about 30 seconds, and stops early once the fragment
			// has been seen often enough.
			for (int tries = 0; tries < 300 && count(fragment) < times; tries++)
				Thread.sleep(100);
			if (count(fragment) < times)
				fail("not seen " + times + " times: " + fragment + " in " + output);
		}

		int exit() throws Exception
		{
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running: " + output);
			// Joining the reader after the process ends puts every output line in the list before
			// the test inspects it.
			reader.join();
			return process.exitValue();
		}
	}

	private String alarms(String... lines) throws Exception
	{
		return Files.write(dir.resolve("alarms.txt"), List.of(lines)).toString();
	}

	@Test
	void sendsEachAlarmLineThenStopsAtInactivity() throws Exception
	{
		// With -inactivity 3, the probe should stop by itself and exit 0 once both lines are sent.
		Run run = new Run("-file", alarms("Disk full", "Link down"), "-inactivity", "3", "-messagelevel", "info", "-commandport", "0");
		assertEquals(0, run.exit());

		List<String> output = run.output;
		List<String> events = output.stream().filter(line -> line.startsWith("EVENT ")).toList();
		assertEquals(2, events.size(), output.toString());
		assertTrue(events.get(0).contains("Summary=\"Disk full\" LineNumber=\"1\""));
		assertTrue(events.get(1).contains("Summary=\"Link down\" LineNumber=\"2\""));
		// START SYNCHRONIZATION must come before the first event, and the inactivity watch after
		// the last event.
		assertTrue(output.indexOf("PROBEWATCH 2 START SYNCHRONIZATION") < output.indexOf(events.get(0)));
		assertTrue(output.contains("PROBEWATCH 2 END SYNCHRONIZATION"));
		assertTrue(output.indexOf("PROBEWATCH 4 Unable to get events; Caused by: Probe disconnected due to Inactivity timeout.") > output.indexOf(events.get(1)));
		assertTrue(output.contains("PROBEWATCH 5 Going Down ..."));
	}

	@Test
	void commandPortResyncsAnswersAndLimitsSessions() throws Exception
	{
		int port;
		// Binds an ephemeral port only to learn a free port number, then releases it for the
		// child's command port.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Run run = new Run("-file", alarms("Disk full", "Link down"), "-commandport", String.valueOf(port), "-commandportlimit", "1");
		try
		{
			run.await("Summary=\"Link down\"", 1);
			// With -commandportlimit 1, the second connection should receive a refusal line, while
			// the first gets answers to its commands.
			try (Socket session = new Socket("localhost", port); Socket overLimit = new Socket("localhost", port))
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(session.getInputStream()));
				PrintStream out = new PrintStream(session.getOutputStream(), true);
				out.println("lines");
				// "lines" answers 2 for the two alarm lines. An unknown command or a wrong
				// argument count gets an ERROR line.
				assertEquals("2", in.readLine());
				out.println("bogus");
				assertTrue(in.readLine().startsWith("ERROR unknown command bogus"));
				out.println("lines extra");
				assertTrue(in.readLine().startsWith("ERROR wrong number of arguments"));
				out.println("resync");
				assertEquals("Resync requested", in.readLine());
				assertTrue(new BufferedReader(new InputStreamReader(overLimit.getInputStream())).readLine().startsWith("Too many command port sessions"));
			}
			// After the resync, each alarm line should be sent a second time, so each summary is
			// seen twice.
			run.await("Summary=\"Disk full\"", 2);
			run.await("Summary=\"Link down\"", 2);
		}
		finally
		{
			// This run has no inactivity limit, so the child is stopped explicitly.
			run.process.destroy();
		}
	}

	@Test
	void retriesAMissingFileUntilRetryMaxTime() throws Exception
	{
		// With -retry and -retrymaxtime 3, the missing file should log a connect failure at least
		// twice, then one RetryMaxTime message, and the run exits 0.
		Run run = new Run("-file", dir.resolve("missing.txt").toString(), "-retry", "-retrymaxtime", "3", "-messagelevel", "info", "-commandport", "0");
		assertEquals(0, run.exit());
		assertTrue(run.count("PROBEWATCH 4 Unable to get events; Caused by: Probe failed to connect") >= 2, run.output.toString());
		assertEquals(1, run.count("RetryMaxTime has elapsed"));
	}

	@Test
	void deletedFileIsALossOfSubscription() throws Exception
	{
		String file = alarms("Disk full");
		Run run = new Run("-file", file, "-agentheartbeat", "1", "-commandport", "0");
		run.await("END SYNCHRONIZATION", 1);
		// Deleting the file after synchronization should end the run with exit code 0 and exactly
		// one loss-of-subscription watch.
		Files.delete(Path.of(file));
		assertEquals(0, run.exit());
		assertEquals(1, run.count("PROBEWATCH 4 Unable to get events; Caused by: Probe disconnected due to loss of subscription."));
	}

	@Test
	void unknownOptionFailsTheStart() throws Exception
	{
		Run run = new Run("-bogus");
		// An unknown option ends the start with exit code 1 and names the option in the output.
		assertEquals(1, run.exit());
		assertTrue(run.output.contains("unknown option -bogus"), run.output.toString());
	}

	@Test
	void exitReturnsForAThreadThatNeverRan()
	{
		NSHeadLogManager.initializeQueue();
		// exit() on an NSHeadShouldContinueThread built with null and never started must return
		// rather than block. The timeout turns a hang into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new NSHeadShouldContinueThread(null).exit());
	}
}
