// Stand-in for the Paper API class org.bukkit.event.Event.
package org.bukkit.event;

/** Base of every event: its handler list and whether it was fired off the main thread. */
public abstract class Event {

    private final boolean async;
    private String name;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** What a handler asks of an event that has a result (Bukkit's Event.Result). */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
