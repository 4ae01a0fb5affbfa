/*
 * Exercises NSProbeSession. A probe watch sent directly prints PROBEWATCH, then the severity, then
 * the text. probeWatchCreate instead returns an event carrying Severity and Summary, which prints
 * only when processed. Bidirectional requests are read line by line from the file named by
 * -bidirfile, and each response prints as BIDIR followed by the id and the words.
 */
package com.velvedex.nsprobe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NSProbeSessionTest
{
    @Test
    void probeWatchesAreRecordedAndProcessed() throws Throwable
    {
        NSProbeSession session = new NSProbeSession(StandIn.context());
        int mark = StandIn.mark();
        session.probeWatch(3, "session watch");
        StandIn.await(mark, "PROBEWATCH 3 session watch");

        NSProbeEvent event = session.probeWatchCreate(5, "watch event");
        event.process();
        StandIn.await(mark, "EVENT Severity=\"5\" Summary=\"watch event\"");
    }

    @Test
    void bidirectionalRequestsComeFromTheBiDirFile(@TempDir Path dir) throws Throwable
    {
        Path file = Files.write(dir.resolve("bidir"), List.of("request one", "request two"));
        NSProbeSession session = new NSProbeSession(StandIn.context("-bidirfile", file.toString()));
        assertTrue(session.getContext().isBidirCapable());
        assertTrue(session.initializeOplBidir("cookie"));
        assertEquals("request one", session.getNextBiDirRequest());
        assertEquals("request two", session.getNextBiDirRequest());
        // Once both lines of the file are used up, the next request is the empty string, not null.
        assertEquals("", session.getNextBiDirRequest());

        int mark = StandIn.mark();
        // The response words follow the id, joined by single spaces.
        session.sendBiDirResponse("7", new String[] { "done", "ok" });
        StandIn.await(mark, "BIDIR 7 done ok");

        // A context started without -bidirfile reports no bidirectional capability, and
        // initializeOplBidir then returns false.
        NSProbeSession without = new NSProbeSession(StandIn.context());
        assertFalse(without.getContext().isBidirCapable());
        assertFalse(without.initializeOplBidir("cookie"));
    }
}
