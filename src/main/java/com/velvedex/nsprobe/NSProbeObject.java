package com.velvedex.nsprobe;

/**
 * NSProbeObject Base object holding the comms channel and remote handle.
 */
public class NSProbeObject
{
    /** 
     * This holds an instance of the comms class which is used for communication with the client.
     */
    protected NSProbeComms comms = new NSProbeComms();

    protected NSProbeObject() throws Exception
    {
    }

    /**
     * This is used to get out the privately hidden handle object.
     */
    protected String getHandle()
    {
        return comms.getHandle();
    }
}
