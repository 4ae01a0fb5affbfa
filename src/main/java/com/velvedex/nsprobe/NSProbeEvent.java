/*
 * Wraps a remote event tied to a session. The event is either adopted from a reply already
 * received or created remotely. It is then filled with elements, given times, and processed,
 * discarded or recovered, each step through one comms request. Every typed setElement overload
 * reduces to the string form. destroy and finalize share a synchronized cleanup that sends the
 * destroy request at most once.
 */
package com.velvedex.nsprobe;

import java.util.Date;
import java.util.Vector;

public class NSProbeEvent extends NSProbeObject
{
    private NSProbeSession session;

    /**
     * Adopts the handle from an existing reply and sends no create request.
     */
    public NSProbeEvent(NSProbeSession _session, Vector<String> resp) throws Exception
    {
        comms.setHandle(resp);
        this.session = _session;
    }

    public NSProbeEvent(NSProbeSession _session) throws Exception
    {
        comms.newRequest("NSProbeEventCreate");
        // The session is passed as the argument of the create request, and the reply gives this
        // event its handle.
        comms.NSProbeObjectArg(_session);

        Vector<String> resp = comms.exec();
        comms.setHandle(resp);
        this.session = _session;
    }

    public NSProbeSession getSession()
    {
        return session;
    }

    public void setElement(String elementname, String elementvalue) throws Exception
    {
        comms.newRequest("NSProbeEventSetElement", true);

        comms.stringArg(elementname);
        comms.stringArg(elementvalue);
        comms.exec();
    }

    public void setElement(String elementname, Integer elementvalue) throws Exception
    {
        // Each boxed and primitive overload ends in the string form by way of toString. For
        // example, setElement("n", 5) becomes Integer 5 and then "5". A null boxed value throws
        // NullPointerException here.
        setElement(elementname, elementvalue.toString());
    }

    public void setElement(String elementname, int elementvalue) throws Exception
    {
        setElement(elementname, Integer.valueOf(elementvalue));
    }

    public void setElement(String elementname, Boolean elementvalue) throws Exception
    {
        setElement(elementname, elementvalue.toString());
    }

    public void setElement(String elementname, boolean elementvalue) throws Exception
    {
        setElement(elementname, Boolean.valueOf(elementvalue));
    }

    public void setElement(String elementname, Long elementvalue) throws Exception
    {
        setElement(elementname, elementvalue.toString());
    }

    public void setElement(String elementname, long elementvalue) throws Exception
    {
        setElement(elementname, Long.valueOf(elementvalue));
    }

    public String getElement(String elementname) throws Exception
    {
        comms.newRequest("NSProbeEventGetElement");
        comms.stringArg(elementname);

        return comms.exec().elementAt(1);
    }

    public boolean elementExists(String elementname) throws Exception
    {
        comms.newRequest("NSProbeEventElementExists");
        comms.stringArg(elementname);

        // Any reply other than exactly "0" counts as present, for example "1" or "2".
        return !comms.exec().elementAt(1).equals("0");
    }

    public void setEventTimes(long _time) throws Exception
    {
        comms.newRequest("NSProbeEventSetEventTimes");
        comms.longArg(_time);
        comms.exec();
    }

    public void setEventTimes(Date _date) throws Exception
    {
        // Integer division turns milliseconds into whole seconds, so 5999 ms becomes 5.
        setEventTimes(_date.getTime() / 1000l);
    }

    public void setEventTimes() throws Exception
    {
        // Stamps the event with the current time.
        setEventTimes(new Date());
    }

    public void process() throws Exception
    {
        comms.newRequest("NSProbeEventProcess");
        comms.exec();
    }

    public void discard() throws Exception
    {
        comms.newRequest("NSProbeEventDiscard");
        comms.exec();
    }

    public void recover() throws Exception
    {
        comms.newRequest("NSProbeEventRecover");
        comms.exec();
    }

    /**
     * Set only after the destroy request succeeds, so if exec throws, a later destroy or finalize
     * tries again.
     */
    private boolean done = false;

    private synchronized void cleanup() throws Exception
    {
        if (!done)
        {
            comms.newRequest("NSProbeEventDestroy");
            comms.exec();
            done = true;
        }
    }

    public void destroy() throws Exception
    {
        cleanup();
    }

    /*
     * Destroys the remote event if that has not been done yet.
     */
    protected void finalize() throws Throwable
    {
        cleanup();
        super.finalize();
    }

}
