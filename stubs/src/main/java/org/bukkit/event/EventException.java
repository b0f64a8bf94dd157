// Stand-in for the Paper API class org.bukkit.event.EventException.
package org.bukkit.event;

/** Wraps what a handler threw. */
public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
