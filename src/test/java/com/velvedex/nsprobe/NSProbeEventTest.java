/*
 * Builds NSProbeEvent objects on a session over a StandIn context and checks what each send path
 * prints. process() prints an EVENT line of Name="value" pairs in the order they were set,
 * recover() prints a RECOVER line, and discard() prints nothing. The tests also check errors on
 * element lookup, that awkward characters survive setting and getting, and that a line longer than
 * SafeBufferedReader.MAX_LENGTH still arrives whole.
 */
package com.velvedex.nsprobe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvedex.NException;
import org.junit.jupiter.api.Test;

class NSProbeEventTest
{
    @Test
    void queuedElementsAreSentInOneEvent() throws Throwable
    {
        NSProbeContext context = StandIn.context();
        // Optimize mode is on, yet int and boolean elements are still expected to print as quoted
        // text, such as Severity="4".
        context.setOptimize(true);
        NSProbeEvent event = new NSProbeEvent(new NSProbeSession(context));
        event.setElement("Node", "host1");
        event.setElement("Severity", 4);
        event.setElement("Acknowledged", false);
        assertEquals("host1", event.getElement("Node"));
        assertTrue(event.elementExists("Severity"));
        assertFalse(event.elementExists("Missing"));

        int mark = StandIn.mark();
        event.process();
        StandIn.await(mark, "EVENT Node=\"host1\" Severity=\"4\" Acknowledged=\"false\"");
    }

    @Test
    void discardRecordsNothingAndRecoverIsRecorded() throws Throwable
    {
        NSProbeSession session = new NSProbeSession(StandIn.context());
        int mark = StandIn.mark();
        NSProbeEvent discarded = new NSProbeEvent(session);
        discarded.setElement("Summary", "discarded");
        discarded.discard();
        NSProbeEvent recovered = new NSProbeEvent(session);
        recovered.setElement("Summary", "recovered");
        recovered.recover();
        StandIn.await(mark, "RECOVER Summary=\"recovered\"");
        assertFalse(StandIn.since(mark).stream().anyMatch(line -> line.contains("discarded")));
    }

    @Test
    void unknownElementsAnswerErrorsAndValuesComeBackUnchanged() throws Throwable
    {
        NSProbeEvent event = new NSProbeEvent(new NSProbeSession(StandIn.context()));
        assertThrows(NException.class, () -> event.getElement("Missing"));

        // The string holds a quote, a backslash and a newline, the characters that quoting would
        // alter, and getElement must return it unchanged.
        String text = "quote \" backslash \\ newline \n end";
        event.setElement("Text", text);
        assertEquals(text, event.getElement("Text"));
    }

    @Test
    void anEventLineOverTheReadersMaximumIsRecordedWhole() throws Throwable
    {
        NSProbeEvent event = new NSProbeEvent(new NSProbeSession(StandIn.context()));
        // The summary is MAX_LENGTH x's plus " end", so the EVENT line goes past the limit.
        // Finding "x end\"" shows the tail was not cut off.
        event.setElement("Summary", "x".repeat(SafeBufferedReader.MAX_LENGTH) + " end");
        int mark = StandIn.mark();
        event.process();
        StandIn.await(mark, "x end\"");
    }
}
