// Stand-in server part: Paper's CraftChunk.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.persistence.PersistentDataContainer;

import standin.item.StandInDataContainer;

/** A chunk of a stand-in world with its persistent data. */
public final class StandInChunk implements Chunk {

    private final StandInDataContainer data = new StandInDataContainer();

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
