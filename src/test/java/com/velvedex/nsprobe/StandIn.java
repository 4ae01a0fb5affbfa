package com.velvedex.nsprobe;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts stubs/nco_p_nonnative once for the test JVM and keeps the lines it records,
 * which NSProbeStderrSink copies to System.err.
 */
public class StandIn
{
    /**
     * Iterating over this list, or over a subList view of it, must hold the list's own lock.
     */
    private static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Read and written only inside the synchronized context(), so the client starts once.
     */
    private static boolean started = false;

    /**
     * A new context on the stand-in, started with the given options.
     */
    public static synchronized NSProbeContext context(String... args) throws Throwable
    {
        if (!started)
        {
            // System.err is replaced before the client starts, so its first lines are recorded
            // too. Only println(String) is captured; text written another way is not.
            System.setErr(new PrintStream(System.err, true)
            {
                public void println(String line)
                {
                    recorded.add(line);
                    super.println(line);
                }
            });
            // Every later context in this JVM shares this one client.
            NSProbeComms.startClient("stubs/nco_p_nonnative");
            started = true;
        }
        NSProbeContext context = new NSProbeContext("test", "localhost", "test");
        context.argumentProcess(args);
        return context;
    }

    public static int mark()
    {
        return recorded.size();
    }

    /**
     * Waits for a recorded line, from the mark on, that holds the fragment.
     */
    public static String await(int mark, String fragment) throws InterruptedException
    {
        // 100 tries of 100 ms wait about 10 seconds before failing.
        for (int tries = 0; tries < 100; tries++)
        {
            synchronized (recorded)
            {
                for (String line : recorded.subList(mark, recorded.size()))
                    if (line.contains(fragment))
                        return line;
            }
            Thread.sleep(100);
        }
        return fail("not recorded: " + fragment);
    }

    /**
     * The lines recorded from the mark on.
     */
    public static List<String> since(int mark)
    {
        synchronized (recorded)
        {
            // subList is a view, so it is copied under the lock before being returned.
            return new ArrayList<String>(recorded.subList(mark, recorded.size()));
        }
    }
}
