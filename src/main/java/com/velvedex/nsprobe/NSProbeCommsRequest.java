/*
 * Builds one line-based request from an id taken from a shared counter, an object id, a command
 * and quoted arguments appended in order. It then writes that line to the shared writer and
 * fetches the reply matching the id from the shared reader. Callers construct it, add arguments
 * with arg, call sendRequest, then getResponse.
 */
package com.velvedex.nsprobe;

import java.io.PrintStream;

class NSProbeCommsRequest
{
    private NSProbeCommsReader reader;
    /**
     * Shared by every request; newId hands out 0, 1, 2 and so on under the class lock, so
     * concurrent constructors get distinct ids.
     */
    private static int sequence = 0;
    private String requestid;
    private boolean optimized;
    private StringBuffer line = new StringBuffer(2000);

    private static synchronized String newId()
    {
        return String.valueOf(sequence++);
    }

    public NSProbeCommsRequest(String objid, String command, boolean _opt) throws Exception
    {
        reader = NSProbeCommsReader.getReader();
        requestid = newId();
        optimized = _opt;

        line.append(requestid).append(" ").append(objid).append(" ").append(command);

        if (optimized)
        {
            // The suffix is joined to the command with no space, so the command NLog becomes
            // NLogNack.
            line.append("Nack");
        }
    }

    public synchronized void sendRequest() throws Exception
    {
        PrintStream ps = NSProbeComms.getWriter();

        ps.println(line);
    }

    /*
     * This appends an already quoted argument.
     */
    public void arg(String quotedarg)
    {
        line.append(" ").append(quotedarg);
    }

    public synchronized String getResponse() throws Exception
    {
        // Optimized requests never read from the reader and report "0" instead.
        return optimized ? "0" : reader.getResponse(requestid);
    }
}
