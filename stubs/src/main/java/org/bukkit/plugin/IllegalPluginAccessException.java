// Stand-in for the Paper API class org.bukkit.plugin.IllegalPluginAccessException.
package org.bukkit.plugin;

/** Thrown when a disabled plugin tries to use the server (schedule a task, register a listener). */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
