// Stand-in for the Paper API class org.bukkit.event.server.ServerEvent.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** An event about the server. */
public abstract class ServerEvent extends Event {

    public ServerEvent() {
        super(false);
    }
}
