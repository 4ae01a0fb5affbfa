/*
 * Wraps one remote probe session. Each method queues a named request on the inherited comms, adds
 * arguments in the order the client expects, and calls exec, which throws on a non-zero status.
 * The constructor must succeed first, because its reply sets the handle that later requests
 * target.
 */
package com.velvedex.nsprobe;

import java.util.Vector;

public class NSProbeSession extends NSProbeObject
{
    private NSProbeContext context;

    public NSProbeSession(NSProbeContext mycontext, String serverprop, String rulesfileprop) throws Exception
    {
        // Bit 2 of the client's capabilities marks support for NSProbeWatchCreate; getCaps sends
        // its own request, and a missing bit only logs warnings.
        if (0 == (NSProbeComms.getCaps() & 2))
        {
            mycontext.log(NSProbeContext.NDE_LOG_WARN, "NonnativeProtocolCapabilities: NSProbeWatchCreate not supported.");
            mycontext.log(NSProbeContext.NDE_LOG_WARN, "Upgrade nco_p_nonnative. Continuing anyway.");
        }

        comms.newRequest("NSProbeSessionCreateAndConnect");
        comms.NSProbeObjectArg(mycontext);
        comms.stringArg(serverprop);
        comms.stringArg(rulesfileprop);

        Vector<String> resp = comms.exec();
        // The second field of the reply becomes this session's handle.
        comms.setHandle(resp);
        this.context = mycontext;
    }

    public NSProbeSession(NSProbeContext mycontext) throws Exception
    {
        this(mycontext, "Server", "RulesFile");
    }

    public NSProbeContext getContext()
    {
        return context;
    }

    public void flush() throws Exception
    {
        comms.newRequest("NSProbeSessionFlush");
        comms.exec();
    }

    public void probeWatch(int severity, String summary) throws Exception
    {
        comms.newRequest("NSProbeWatch");
        comms.intArg(severity);
        comms.stringArg(summary);
        comms.exec();
    }

    public NSProbeEvent probeWatchCreate(int severity, String summary) throws Exception
    {
        comms.newRequest("NSProbeWatchCreate");
        comms.intArg(severity);
        comms.stringArg(summary);

        Vector<String> result = comms.exec();
        return new NSProbeEvent(this, result);
    }

    public boolean initializeOplBidir(String cookie) throws Exception
    {
        // Register this session
        comms.newRequest("NSProbeInitialiseOplBidir");
        // getHandle reads the same comms handle, so both arguments carry the session handle;
        // registration follows only if this reply reads SUCCESS.
        comms.stringArg(getHandle());
        comms.stringArg(comms.getHandle());

        // continue only if successful
        if (comms.exec().elementAt(1).equals("SUCCESS"))
        {
            // Register with OPL
            comms.newRequest("NSProbeRegisterWithOplBidir");
            comms.stringArg(cookie);
            // True only if this reply's text is exactly SUCCESS.
            return comms.exec().elementAt(1).equals("SUCCESS");
        }

        return false;
    }

    public String getNextBiDirRequest() throws Exception
    {
        comms.newRequest("NSProbeGetNextBiDirRequest");

        return comms.exec().elementAt(1);
    }

    public void sendBiDirResponse(String id, String[] response) throws Exception
    {
        comms.newRequest("NSProbePutBiDirResponse");
        comms.stringArg(id);
        // Only the first two entries of response are sent, so the array must hold at least two.
        comms.stringArg(response[0]);
        comms.stringArg(response[1]);
        comms.exec();
    }

    private void cleanup() throws Exception
    {
        // destroy and finalize both reach here to disconnect and destroy the remote session.
        comms.newRequest("NSProbeSessionDisconnectAndDestroy");
        comms.exec();
    }

    public void destroy() throws Exception
    {
        cleanup();
    }

    protected void finalize() throws Throwable
    {
        cleanup();
        super.finalize();
    }
}
