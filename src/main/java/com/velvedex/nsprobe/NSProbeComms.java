package com.velvedex.nsprobe;

import com.velvedex.NException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Talks for one remote object, named by handle. The streams, the optimise flags and the stderr
 * sink are static and shared by every instance.
 */
public class NSProbeComms
{
    // Handle of the remote object this instance talks for
    private String handle;

    private NSProbeCommsRequest commsrequest;

    private NSProbeCommsRequest commssetelementrequest = null;

    private static boolean optimize = false;

    private static boolean elementoptimize = false;

    // Handles to the streams to the forwarding client.
    private static InputStream instream = System.in;

    private static OutputStream outstream = System.out;

    /**
     * Built lazily by the constructor; setIO sets them back to null so the next instance rebinds
     * to the new streams.
     */
    private static volatile SafeBufferedReader in = null;

    private static volatile PrintStream out = null;

    private static NSProbeStderrSink sink;

    /**
     * Throws if the response status is not zero.
     */
    private void checkResult(Vector<String> vect) throws Exception
    {
        // Starts non-zero so an unparsable status counts as a failure; element 1 is then taken as
        // the error text.
        int res = 1;
        try
        {
            res = Integer.valueOf(vect.elementAt(0));
        } catch (Exception e)
        {
            System.err.println("checkResult: " + e.toString());
        }

        if (0 != res)
        {
            throw new NException(vect.elementAt(1));
        }
    }

    /*
     *  Constructor just set the request to a single request.
     *  Make sure the connection is alive.
     */
    public NSProbeComms() throws Exception
    {
        commsrequest = null;
        // Stays "new" until setHandle stores element 1 of a create response.
        handle = "new";
        if (null == in)
        {
            in = new SafeBufferedReader(new java.io.InputStreamReader(instream));
        }
        if (null == out)
        {
            // Autoflush, so each request line reaches the client at once.
            out = new PrintStream(outstream, true);
        }
    }

    /**
     * This is used to re-open streams after setting the encoding.
     */
    public void reopenStreams() throws IOException, UnsupportedEncodingException
    {
        // flush the stdout
        out.flush();

        // Restore the reader and writer for the streams    
        setIn();
        // Both directions switch to UTF-8; the flush above keeps output already written from being
        // left in the old stream.
        setOut();
    }

    /*
     *  This replaces the IO streams.
     */
    private static synchronized void setIO(InputStream pin, OutputStream pout) throws Exception
    {
        instream = pin;
        outstream = pout;
        in = null;
        out = null;
    }

    /*
     *  Start a client process and talk to it over its streams.
     */
    public static synchronized void startClient(String cmdargs) throws Throwable
    {
        // Runtime.exec(String) splits the command on whitespace. The client's stdout becomes our
        // input and its stdin our output.
        Process client = Runtime.getRuntime().exec(cmdargs);

        // connect IO to streams
        setIO(client.getInputStream(), client.getOutputStream());
        // The client's stderr is read on its own thread, since an unread pipe can fill and stall
        // the child.
        sink = new NSProbeStderrSink(client.getErrorStream());

        sink.start();
    }

    public static synchronized void startClient() throws Throwable
    {
        // The client command comes from the system property, with a default.
        startClient(System.getProperty("com.velvedex.nsprobe.client", "nco_p_nonnative"));
    }

    /*
     *  When we create sessions or events, then we save the handle
     *  to the object which is created.
     */
    public void setHandle(Vector<String> vect)
    {
        handle = vect.elementAt(1);
    }

    /**
     * This gets the handle value.
     */
    public String getHandle()
    {
        return handle;
    }

    /**
     * This encodes the string argument
     */
    private String encodeArg(String arg)
    {
        int len;

        // Null goes out as a bare unquoted word, unlike the string "null", which is sent quoted.
        if (null == arg)
            return "null";

        len = arg.length();

        // Room for every character escaped plus two quotes, e.g. 3 characters gives 8.
        StringBuffer enc_arg = new StringBuffer(2 * len + 2);
        int i;

        // Start the string
        enc_arg.append("\"");

        // Only quote, backslash and newline are escaped; every other character, including '\r',
        // passes through.
        for (i = 0; i < len; i++)
        {
            char c = arg.charAt(i);
            switch (c)
            {
                case '"':
                    enc_arg.append("\\\"");
                    break;
                case '\\':
                    enc_arg.append("\\\\");
                    break;
                case '\n':
                    enc_arg.append("\\n");
                    break;
                default:
                    enc_arg.append(c);
                    break;
            }
        }

        // Finish the string
        enc_arg.append("\"");

        return enc_arg.toString();
    }

    /**
     * This encodes an int argument
     */
    private String encodeArg(int arg)
    {
        return Integer.toString(arg);
    }

    /**
     * This encodes a long argument
     */
    private String encodeArg(long arg)
    {
        return Long.toString(arg);
    }

    /**
     * This encodes a NSProbeObject argument
     */
    private String encodeArg(NSProbeObject _obj)
    {
        return _obj.getHandle();
    }

    /**
     * This decodes the string argument
     */
    private String decodeArg(String s)
    {
        // Unquoted values such as numbers and handles come back unchanged.
        if (!s.startsWith("\""))
            return s;

        if (s.equals("null"))
            return null;

        int len = s.length();
        StringBuffer str = new StringBuffer(2 * len);

        // Skips the first and last characters as the quotes. For example "a\nb" in quotes decodes
        // to a, newline, b.
        for (int i = 1; i < len - 1; i++)
        {
            char c = s.charAt(i);
            char cnext = '\0';
            if ('\\' == c)
            {
                i++;
                cnext = s.charAt(i);
                switch (cnext)
                {
                    case '"':
                        str.append("\"");
                        break;
                    case '\\':
                        str.append("\\");
                        break;
                    case 'n':
                        str.append("\n");
                        break;
                    default:
                        str.append(cnext);
                        break;
                }

                System.err.println(str);
            } else
            {
                str.append(c);
            }
        }
        return str.toString();
    }

    private Vector<String> decodeResponse(String response)
    {
        int i;
        // The strings are delimted by space only
        Vector<String> vect = new Vector<String>(8, 8); // assuming moslty length 8
        // Splits at the first space into status and one decoded argument. With no space, or a
        // leading space, the whole line is one element.
        if (0 < (i = response.indexOf(' ')))
        {
            vect.add(response.substring(0, i));
            vect.add(decodeArg(response.substring(i).trim()));
        } else
        {
            vect.add(response);
        }
        return vect;
    }

    /*
     * This is used to start a request to a particular target object.
     * This uses the objecthandle to indicate the target.
     * The first word of the request line is the request id.
     */
    public synchronized void newRequest(String command, boolean optimizable) throws Exception
    {
        /*
         * Sending a new request means exec any queued NSProbeEventSetElement
         * requests.
         */
        if (null != commssetelementrequest)
        {
            // A queued NSProbeEventSetElement is sent before any other command. Back-to-back
            // SetElements reuse the same request, so their arguments pile into one line.
            if (!(elementoptimize && command.equals("NSProbeEventSetElement")))
            {
                commssetelementrequest = null;
                exec();
            } else
            {
                /*
                 * The last request was NSProbeEventSetElement and the current
                 * request is also, so queue the NSProbeCommsRequest.
                 */
                commsrequest = commssetelementrequest;
                return;
            }
        }
        // Optimised only when both the caller and the global setting allow it.
        NSProbeCommsRequest newrequest = new NSProbeCommsRequest(handle, command, optimizable && optimize);

        // Waits until the previous exec clears commsrequest; wait releases the monitor meanwhile.
        while (commsrequest != null)
        {
            try
            {
                wait();
            } catch (InterruptedException e)
            { /* do nothing */
            }
        }

        commsrequest = newrequest;
        if (elementoptimize && command.equals("NSProbeEventSetElement"))
        {
            commssetelementrequest = newrequest;
        }
    }

    public synchronized void newRequest(String command) throws Exception
    {
        newRequest(command, false);
    }

    /*
     * This quotes a string argument.
     */
    public void stringArg(String arg)
    {
        commsrequest.arg(encodeArg(arg));
    }

    /*
     * This quotes an int argument.
     */
    public void intArg(int arg)
    {
        commsrequest.arg(encodeArg(arg));
    }

    /*
     * This quotes an long argument.
     */
    public void longArg(long arg)
    {
        commsrequest.arg(encodeArg(arg));
    }

    /*
     * This adds an object handle argument.
     */
    public void NSProbeObjectArg(NSProbeObject _obj)
    {
        commsrequest.arg(encodeArg(_obj));
    }

    /*
     * This sends the request, reads the response, then returns the
     * response line.
     */
    public synchronized Vector<String> exec() throws Exception
    {
        // Queued NSProbeEventSetElement requests are sent later.
        if (null != commssetelementrequest)
        {
            // While SetElements are queued, exec returns an empty vector, so callers must not read
            // elements from it.
            return new Vector<String>();
        }

        /*
         * This is to make sure no other request is added while we are really
         * doing one.  This assumes the the previous request finished
         * completely because  the newRequest waits until commsrequest is null.
         */
        NSProbeCommsRequest request = commsrequest;
        Vector<String> vect;

        /*
         * Send the request and pickup the result.
         */
        try
        {
            // The finally block clears the request and wakes waiters even if sending fails;
            // otherwise newRequest would wait forever.
            request.sendRequest();
            vect = decodeResponse(request.getResponse().trim());
        } finally
        {
            /*
             * Now reset our state ready for the next request, even if it failed.
             * Notify all that we have finished.  
             */
            commsrequest = null;
            notifyAll();
        }

        // Checked after the slot is released, so a failed status does not block later requests.
        checkResult(vect);

        return vect;
    }

    public static void setOptimize(boolean opt)
    {
        int caps = 0;

        optimize = opt;

        if (optimize)
        {
            // Capabilities are asked for only when optimising. Bit 1 turns on element batching,
            // and nothing here ever turns it off again.
            caps = getCaps();
        }

        // If we suppress Ack's for Elements there is something to queue
        if (0 != (1 & caps))
        {
            elementoptimize = true;
        }
    }

    /**
     * Set the input stream to a UTF_8 encoded stream.
     */
    public static void setIn() throws IOException, UnsupportedEncodingException
    {
        in = new SafeBufferedReader(new java.io.InputStreamReader(instream, "UTF-8"));
    }

    /**
     * Set the output stream to a UTF_8 encoded stream.
     */
    public static void setOut() throws IOException, UnsupportedEncodingException
    {
        out = new PrintStream(outstream, true, "UTF-8");
    }

    /**
     * This returns a reference to the BufferedReader
     */
    public static SafeBufferedReader getReader()
    {
        return in;
    }

    /**
     * This returns a reference to the PrintStream
     */
    public static PrintStream getWriter()
    {
        return out;
    }

    public static int getCaps()
    {
        int caps = 0;

        try
        {
            NSProbeComms comms = new NSProbeComms();

            comms.newRequest("NonnativeProtocolCapabilities");
            // Any failure of the query, including a missing element, is swallowed and reported as
            // caps 0.
            caps = Integer.parseInt(comms.exec().elementAt(1));
        } catch (Throwable t)
        {
        }
        return caps;
    }
}
