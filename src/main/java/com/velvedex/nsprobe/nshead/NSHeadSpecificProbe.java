/*
 * Defines the operations a concrete probe must provide: startup and shutdown, connect and
 * disconnect, subscription checks, resynchronisation, endpoint rotation for failover, and access
 * to its name, properties and command port.
 */
package com.velvedex.nsprobe.nshead;

import com.velvedex.nsprobe.nshead.properties.NSHeadProperty;
import com.velvedex.probes.cli.CommandPortMethods;

import java.util.ArrayList;

public abstract class NSHeadSpecificProbe {
    /**
     * Every lifecycle and subscription operation here may throw NSHeadException, while the getters
     * and the two state queries may not.
     */
    public abstract boolean checkSubscription() throws NSHeadException;
    public abstract void connect() throws NSHeadException;
    public abstract void disconnect() throws NSHeadException;
    public abstract CommandPortMethods getCommandPort();
    public abstract String getName();
    public abstract ArrayList<NSHeadProperty> getProperties();
    public abstract boolean isConnected();
    public abstract boolean isSubscribed();
    public abstract void resynchronize() throws NSHeadException;
    public abstract void rotateEndpointForFailover() throws NSHeadException;
    public abstract void shutdown() throws NSHeadException;
    public abstract void startup() throws NSHeadException;
    public abstract void subscribe() throws NSHeadException;
}
