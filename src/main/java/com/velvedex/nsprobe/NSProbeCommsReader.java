/*
 * Reads reply lines on one background thread and files each under its first word, the request id,
 * waking threads blocked in getResponse until their id arrives. getReader starts the thread once,
 * and both sides share the table under this object's monitor.
 */
package com.velvedex.nsprobe;

import java.util.Hashtable;

class NSProbeCommsReader extends Thread
{
    private SafeBufferedReader in;

    private Hashtable<String, String> responses = new Hashtable<String, String>(20, 0.75f);

    private NSProbeCommsReader() throws Exception
    {
        in = NSProbeComms.getReader();
    }

    private static NSProbeCommsReader singleton = null;

    public static synchronized NSProbeCommsReader getReader() throws Exception
    {
        if (null == singleton)
        {
            singleton = new NSProbeCommsReader();
            singleton.start();
        }
        return singleton;
    }

    private synchronized void putResponse(String line)
    {
        int i;
        if (0 < (i = line.indexOf(' ')))
        {
            String id = line.substring(0, i);
            // The text keeps its leading space, so "12 0 ok" is filed under "12" as " 0 ok"; a
            // repeated id replaces an unclaimed reply.
            responses.put(id, line.substring(i));
            notifyAll();
        } else
        {
            System.err.println("Unrecognised line: " + line);
        }
    }

    public synchronized String getResponse(String id) throws Exception
    {
        String resp = null;
        do
        {
            // Removing hands each reply out once; without a match the caller waits for the next
            // put.
            resp = responses.remove(id);
            if (null == resp)
            {
                wait();
            }
        } while (null == resp);
        return resp;
    }

    public void run()
    {
        String line;

        try
        {
            do
            {
                line = in.readLine();
                if (null != line)
                {
                    putResponse(line);
                }
            } while (null != line);
        } catch (Exception e)
        {
            System.err.println(e.toString());
            System.exit(1);
        }
        // End of input ends the whole process with status 0.
        System.exit(0);
    }
}
