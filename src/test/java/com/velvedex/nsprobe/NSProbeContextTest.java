/*
 * Checks NSProbeContext through contexts from StandIn.context(), which starts the external process
 * once per JVM and then applies the given options. The tests cover property values, option
 * parsing, error answers, filtering of log lines by message level, load counters and the licence
 * calls. Logged output is checked by marking the lines recorded from System.err and polling for a
 * fragment.
 */
package com.velvedex.nsprobe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvedex.NException;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class NSProbeContextTest
{
    @Test
    void propertiesAreSetAndOptionsApplied() throws Throwable
    {
        NSProbeContext context = StandIn.context();
        context.propCreate("Text");
        context.propSetValue("Text", "first");
        context.propCreateInt("Count");
        context.propSetValueInt("Count", 7);
        assertEquals("first", context.propGetValue("Text"));
        assertEquals(7, context.propGetValueInt("Count"));

        // Mode is created before propFlagDefine names it, because each option here is defined
        // against a property that already exists.
        context.propCreate("Mode");
        context.propArgDefine("-text", "Text", "A text");
        context.propArgDefineInt("-count", "Count", "A count");
        context.propFlagDefine("-fast", "Mode", "Go fast", "fast");
        // Each option takes the next argument as its value, except -fast. It is a flag and sets
        // Mode to the fixed "fast" from its definition. The "42" given to -count comes back as the
        // integer 42.
        context.argumentProcess(new String[] { "-text", "second", "-count", "42", "-fast" });
        assertEquals("second", context.propGetValue("Text"));
        assertEquals(42, context.propGetValueInt("Count"));
        assertEquals("fast", context.propGetValue("Mode"));
    }

    @Test
    void badOptionsAndUnknownPropertiesAnswerErrors() throws Throwable
    {
        NSProbeContext context = StandIn.context();
        context.propCreateInt("Count");
        context.propArgDefineInt("-count", "Count", "A count");

        // Each bad argument list should throw NException with a message naming the option at
        // fault. The three cases are an unknown option, a non-numeric value for an integer option,
        // and an option with no value after it.
        NException unknown = assertThrows(NException.class, () -> context.argumentProcess(new String[] { "-bogus" }));
        assertTrue(unknown.getMessage().contains("-bogus"));
        NException notInteger = assertThrows(NException.class, () -> context.argumentProcess(new String[] { "-count", "many" }));
        assertTrue(notInteger.getMessage().contains("-count"));
        NException noValue = assertThrows(NException.class, () -> context.argumentProcess(new String[] { "-count" }));
        assertTrue(noValue.getMessage().contains("-count"));
        assertThrows(NException.class, () -> context.propGetValue("Missing"));

        // the context still answers after its errors, and after a request cut short by an interrupt
        assertEquals(0, context.propGetValueInt("Count"));
        // The loop sets the interrupt flag before each request until one request actually throws
        // InterruptedException. The flag may not be checked on every path, so one try may not be
        // enough. Thread.interrupted() clears the flag after each try so it cannot leak into later
        // calls.
        boolean cutShort = false;
        while (!cutShort)
        {
            Thread.currentThread().interrupt();
            try
            {
                context.propGetValue("Count");
            } catch (InterruptedException e)
            {
                cutShort = true;
            }
            Thread.interrupted();
        }
        // The timeout catches a context left hanging by the interrupted request. Count is still 0
        // because none of the failed option lists changed it.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> context.propGetValueInt("Count")));
    }

    @Test
    void logsAtOrUnderMessageLevel() throws Throwable
    {
        // With -messagelevel info, a DEBUG log call should print nothing, while the INFO call
        // prints "LOG INFO info line".
        NSProbeContext context = StandIn.context("-messagelevel", "info");
        int mark = StandIn.mark();
        context.log(NSProbeContext.NDE_LOG_DEBUG, "debug line");
        context.log(NSProbeContext.NDE_LOG_INFO, "info line");
        StandIn.await(mark, "LOG INFO info line");
        // This check runs only after the info line has arrived, which gives the earlier debug call
        // the same time to show up.
        assertFalse(StandIn.since(mark).stream().anyMatch(line -> line.contains("debug line")));
    }

    @Test
    void loadCountersCountAndLicencesAreRefused() throws Throwable
    {
        NSProbeContext context = StandIn.context("-messagelevel", "debug");
        // Message level debug should report event load profiling as enabled.
        assertTrue(context.isEventLoadProfilingEnabled());
        int id = context.createLoadCounter("events", "Events sent");
        assertEquals(id, context.getLoadCounterID("events"));
        // A second counter with the same name is refused; it does not return the existing id.
        assertThrows(NException.class, () -> context.createLoadCounter("events", "Again"));

        int mark = StandIn.mark();
        // One refresh of id should log a refresh count of 1. id + 1 was never created, so
        // refreshing it throws.
        context.refreshLoadCounter(id);
        StandIn.await(mark, "Load counter " + id + " refreshed 1 times");
        assertThrows(NException.class, () -> context.refreshLoadCounter(id + 1));

        // Licence checkout is refused with NException, and the licence count stays 0.
        assertThrows(NException.class, context::licenseCheckOut);
        assertEquals(0, context.licenseGetNumber());
    }
}
