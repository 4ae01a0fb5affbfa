package com.velvedex.nsprobe;

/**
 * Base probe. Subclasses override the hooks below; callers build it, call initialise (unless the
 * four-argument constructor did), then call run, which ends the JVM.
 */
public class NSProbe
{
    private NSProbeContext context = null;
    private NSProbeSession session = null;

    /**
     * Leaves context and session null, so initialise must be called before run.
     */
    public NSProbe() throws Throwable
    {
    }

    public NSProbe(String _manager, String _host, String _file, String[] _args) throws Throwable
    {
        initialise(_manager, _host, _file, _args);
    }

    /*
     * override these to implement your own Default properties            
     */
    protected void CreateProperties(NSProbeContext _context) throws Throwable
    {
    }

    /* 
     * Override this to start events, DO NOT ADD ANY EVENT CODE TO run
     */
    protected void GetEvents(NSProbeContext _context, NSProbeSession _session) throws Throwable
    {
    }

    public void initialise(String _manager, String _host, String _file, String[] _args) throws Throwable
    {
        // Order matters: defaults from CreateProperties, then Manager, then StartupHook, then
        // command-line arguments last so they override everything, and only then the session,
        // which connects with the final properties.
        context = new NSProbeContext(_manager, _host, _file);
        context.loggingInit("jprobe");

        // Now call function to added properties
        CreateProperties(context);
        context.propSetValue("Manager", _manager);

        // Add initiasation events.
        StartupHook(context);

        // Now parse all the arguments commd line last
        context.argumentProcess(_args);

        // All Done create session to allow events to be sent
        session = new NSProbeSession(context);
    }

    public void run() throws Throwable
    {
        boolean retry;

        // send running event
        session.probeWatch(0, "Running ...");

        // Retries only when GetEvents throws an Exception, context.shouldContinue() is true and
        // shouldReconnect agrees; the default shouldReconnect returns false, so there is one
        // attempt.
        do
        {
            try
            {
                GetEvents(context, session);
                retry = false;
            } catch (Exception e)
            {
                StringBuffer message = new StringBuffer("Unable to get events"); 
                // One "Caused by" line per link of the cause chain, starting with e itself.
                for (Throwable t = e; t != null; t = t.getCause())
                    message.append("\n" +
                                   "Caused by: " +
                                   t.getMessage());

                // The watch summary gets the message on one line, joined by "; "; the log keeps
                // the newlines.
                String str = message.toString().replace("\n", "; ");
		session.probeWatch(4, str);
                context.log(NSProbeContext.NDE_LOG_ERROR, message.toString());
                retry = true;
            } 
            catch (Error e)
            {
                // An Error ends the process with status 1, skipping ShutdownHook and the shutdown
                // watch event.
                e.printStackTrace();
                System.exit(1);
		retry = false;
            }
        } while (retry && context.shouldContinue() && shouldReconnect(context));

        ShutdownHook(context);

        session.probeWatch(5, "Going Down ...");

        // Bring it all down
        session.destroy();
        context.destroy();
        // run never returns normally.
        System.exit(0);
    }

    /*
     * Override this to decide whether to reconnect after a failure.
     * By Default this function returns false so stop after 1 shot.      
     */
    protected boolean shouldReconnect(NSProbeContext _context) throws Throwable
    {
        return false;
    }

    /**
     * Helper for overrides: reconnect while the count property is non-zero, sleeping delay seconds
     * first. The count is only read here, so with count 3 and delay 10 every call sleeps 10 s and
     * returns true.
     */
    protected boolean shouldReconnect(NSProbeContext _context, String propCountName, String propDelayName)
            throws Throwable
    {
        int count, delay;
        boolean retval;

        count = _context.propGetValueInt(propCountName);
        delay = _context.propGetValueInt(propDelayName);

        if (0 != count)
        {
            _context.log(NSProbeContext.NDE_LOG_INFO, "Waiting for " + delay + " seconds");
            Thread.sleep(delay * 1000);
            retval = true;
        } else
        {
            retval = false;
        }
        return retval;
    }

    /*
     * Override this to make your Shutdownhook Events      
     */
    protected void ShutdownHook(NSProbeContext _context) throws Throwable
    {
    }

    /*
     * Override this to make your Startup Events      
     */
    protected void StartupHook(NSProbeContext _context) throws Throwable
    {
    }

}
