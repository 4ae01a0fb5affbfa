package com.velvedex.probes.cli;

/**
 * The commands of a probe's command port: each public method is a command,
 * called with its String arguments, and what it returns is the answer.
 */
public interface CommandPortMethods
{
}
