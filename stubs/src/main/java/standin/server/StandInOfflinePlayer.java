// Stand-in server part: Paper's CraftOfflinePlayer.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player by id (and name when known), online or not. */
public final class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID id;
    private final String name;

    StandInOfflinePlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        Player online = getPlayer();
        return online != null ? online.getName() : name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(id);
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && id.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
