/*
 * Wraps a remote probe context. Each method opens a named request on the comms helper, appends
 * string or int arguments in order, runs it with exec and, where a value is needed, reads element
 * 1 of the returned reply vector as a string or an integer. The constructor's initialise request
 * supplies the handle that later requests rely on. argumentProcess sends the command-line
 * arguments, may reopen the streams as UTF-8, and caches whether event load profiling is on; that
 * cached flag gates refreshLoadCounter.
 */
package com.velvedex.nsprobe;

import java.util.Vector;

public class NSProbeContext extends NSProbeObject
{
    /**
     * Level codes sent as the integer argument of log.
     */
    public static final int NDE_LOG_FATAL = 0;
    public static final int NDE_LOG_ERROR = 1;
    public static final int NDE_LOG_WARN = 2;
    public static final int NDE_LOG_INFO = 3;
    public static final int NDE_LOG_DEBUG = 4;

    /**
     * Set only by argumentProcess; it stays false until that runs, so refreshLoadCounter sends
     * nothing before then.
     */
    private boolean eventProfiling = false;

    public NSProbeContext(String mgr, String host, String file) throws Exception
    {
        // Delegates with null for all three name arguments.
        this(mgr, host, file, null, null, null);
    }

    public NSProbeContext(String mgr, String host, String file, String name1, String name2, String name3)
            throws Exception
    {
        comms.newRequest("NSProbeInitialise");
        comms.stringArg(mgr);
        comms.stringArg(host);
        comms.stringArg(file);
        comms.stringArg(name1);
        comms.stringArg(name2);
        comms.stringArg(name3);

        // The reply carries the handle that setHandle stores for the later requests on this
        // context.
        Vector<String> resp = comms.exec();
        comms.setHandle(resp);
    }

    private void setEventProfiling(boolean enable)
    {
        eventProfiling = enable;
    }

    public void argumentProcess(String[] args) throws Exception
    {
        comms.newRequest("NSProbeArgumentProcess");
        // A fixed "dummy" string goes ahead of the caller's arguments, so args[0] becomes the
        // second argument of the request.
        comms.stringArg("dummy");

        for (String arg : args)
        {
            comms.stringArg(arg);
        }

        comms.exec();

        // Reopen the comms streams as UTF-8 on Windows when UTF8Enabled is set.
        if ((System.getProperties().getProperty("os.name").indexOf("indows") != -1) && (propGetValueInt("UTF8Enabled") == 1))
        {
            comms.reopenStreams();
        }

        comms.newRequest("NSProbeHaveEventLoadProfiling");
        // Any integer above zero turns profiling on, so "2" gives true and "0" gives false. A
        // non-numeric reply makes parseInt throw.
        setEventProfiling(Integer.parseInt(comms.exec().elementAt(1)) > 0);
    }

    public boolean isEventLoadProfilingEnabled()
    {
        return eventProfiling;
    }

    public int createLoadCounter(String name, String description) throws Exception
    {
        comms.newRequest("NSProbeCreateLoadCounter");
        comms.stringArg(name);
        comms.stringArg(description);
        // Element 1 holds the new counter's id as text, and parseInt throws NumberFormatException
        // if it is not numeric.
        return Integer.parseInt(comms.exec().elementAt(1));
    }

    public void refreshLoadCounter(int id) throws Exception
    {
        // Skips the round trip entirely unless argumentProcess found profiling enabled.
        if (isEventLoadProfilingEnabled())
        {
            comms.newRequest("NSProbeRefreshCounter");
            comms.intArg(id);
            comms.exec();
        }
    }

    public int getLoadCounterID(String name) throws Exception
    {
        comms.newRequest("NSProbeGetCounterID");
        comms.stringArg(name);
        return Integer.parseInt(comms.exec().elementAt(1));
    }

    public void destroy() throws Exception
    {
        comms.newRequest("NSProbeShutdown");
        comms.exec();
    }

    public void licenseCheckIn() throws Exception
    {
        comms.newRequest("NLicenseCheckIn");
        comms.exec();
    }

    public void licenseCheckOut() throws Exception
    {
        comms.newRequest("NLicenseCheckOut");
        comms.exec();
    }

    public void licenseFeature(String featurename) throws Exception
    {
        comms.newRequest("NLicenseFeature");
        comms.stringArg(featurename);
        comms.exec();
    }

    public int licenseGetNumber() throws Exception
    {
        comms.newRequest("NLicenseGetNumber");
        return Integer.parseInt(comms.exec().elementAt(1));
    }

    public void licenseSetNumber(int licenses) throws Exception
    {
        comms.newRequest("NLicenseSetNumber");
        comms.intArg(licenses);
        comms.exec();
    }

    public void log(int level, String message)
    {
        try
        {
            // Any exception from building or running the request is swallowed, and the message
            // goes to standard error without its level, so log never throws to its caller.
            comms.newRequest("NLog", true);
            comms.intArg(level);
            comms.stringArg(message);
            comms.exec();
        } catch (Exception e)
        {
            System.err.println(message);
        }
    }

    public void loggingInit(String loggingname) throws Exception
    {
        comms.newRequest("NSProbeLoggingInit");
        comms.stringArg(loggingname);
        comms.exec();
    }

    public void propArgDefine(String propname, String arg, String description) throws Exception
    {
        comms.newRequest("NSProbePropArgDefine");
        comms.stringArg(propname);
        comms.stringArg(arg);
        comms.stringArg(description);
        comms.exec();
    }

    public void propArgDefineInt(String propname, String arg, String description) throws Exception
    {
        comms.newRequest("NSProbePropArgDefineInt");
        comms.stringArg(propname);
        comms.stringArg(arg);
        comms.stringArg(description);
        comms.exec();
    }

    public void propCreate(String propname) throws Exception
    {
        comms.newRequest("NSProbePropCreate");
        comms.stringArg(propname);
        comms.exec();
    }

    public void propCreateInt(String propname) throws Exception
    {
        comms.newRequest("NSProbePropCreateInt");
        comms.stringArg(propname);
        comms.exec();
    }

    public void propFlagDefine(String propname, String value, String checkstring, String description)
            throws Exception
    {
        comms.newRequest("NSProbePropFlagDefine");
        comms.stringArg(propname);
        comms.stringArg(value);
        comms.stringArg(checkstring);
        comms.stringArg(description);
        comms.exec();
    }

    public void propFlagDefineInt(String propname, String propvalue, String checkstring, int value) throws Exception
    {
        comms.newRequest("NSProbePropFlagDefineInt");
        comms.stringArg(propname);
        comms.stringArg(propvalue);
        comms.stringArg(checkstring);
        comms.intArg(value);
        comms.exec();
    }

    public String propGetValue(String propname) throws Exception
    {
        comms.newRequest("NSProbePropGetValue");
        comms.stringArg(propname);

        // Returns element 1 of the reply unchanged, with no parsing.
        return comms.exec().elementAt(1);
    }

    public int propGetValueInt(String propname) throws Exception
    {
        comms.newRequest("NSProbePropGetValueInt");
        comms.stringArg(propname);

        return Integer.parseInt(comms.exec().elementAt(1));
    }

    public void propSetValue(String propname, String value) throws Exception
    {
        comms.newRequest("NSProbePropSetValue");
        comms.stringArg(propname);
        comms.stringArg(value);
        comms.exec();
    }

    public void propSetValueInt(String propname, int value) throws Exception
    {
        comms.newRequest("NSProbePropSetValueInt");
        comms.stringArg(propname);
        comms.intArg(value);
        comms.exec();
    }

    public void setEventQueueSize(int size) throws Exception
    {
        comms.newRequest("NSProbeSetEventQueueSize");
        comms.intArg(size);
        comms.exec();
    }

    public void setOptimize(boolean enable)
    {
        // A static call on NSProbeComms, so it is not tied to this context's handle.
        NSProbeComms.setOptimize(enable);
    }

    public boolean shouldContinue() throws Exception
    {
        comms.newRequest("NSProbeShouldContinue");
        // Only a reply of exactly 1 means continue. 0, 2 or any other integer gives false, and a
        // non-numeric reply throws.
        return 1 == Integer.valueOf(comms.exec().elementAt(1));
    }

    public boolean shouldStop() throws Exception
    {
        return !shouldContinue();
    }

    public void shutdown() throws Exception
    {
        // Identical to destroy: it sends the shutdown request.
        destroy();
    }

    public boolean isBidirCapable() throws Exception
    {
        comms.newRequest("NSProbeHaveOMNIbusBiDir");
        // The comparison is case-sensitive, so only the exact text "TRUE" gives true and "true"
        // gives false.
        return comms.exec().elementAt(1).equals("TRUE");
    }
}
