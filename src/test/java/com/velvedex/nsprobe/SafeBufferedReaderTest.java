/*
 * Checks how SafeBufferedReader splits lines and enforces its length cap.
 */
package com.velvedex.nsprobe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

class SafeBufferedReaderTest
{
    @Test
    void linesEndAtLfCrOrCrlf() throws IOException
    {
        // LF, a lone CR and CRLF each end one line. CRLF counts as a single terminator, so no
        // empty line appears between "crlf" and "last". The final line has no terminator but is
        // still returned, and null follows at end of input.
        SafeBufferedReader reader = new SafeBufferedReader(new StringReader("lf\ncr\rcrlf\r\nlast"));
        assertEquals("lf", reader.readLine());
        assertEquals("cr", reader.readLine());
        assertEquals("crlf", reader.readLine());
        assertEquals("last", reader.readLine());
        assertNull(reader.readLine());
    }

    @Test
    void aLineOverTheMaximumThrows() throws IOException
    {
        // With a maximum of 4, the 4-character line is accepted and the 5-character one throws
        // IOException, so the cap itself is allowed.
        SafeBufferedReader reader = new SafeBufferedReader(new StringReader("1234\n12345\n"), 4);
        assertEquals("1234", reader.readLine());
        assertThrows(IOException.class, reader::readLine);
    }
}
