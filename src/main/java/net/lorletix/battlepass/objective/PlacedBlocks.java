package net.lorletix.battlepass.objective;

import java.util.Arrays;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.util.Keys;

import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Blocks placed by players, so that breaking them again does not count for objectives with
 * {@code no-placed-blocks}. Kept in each chunk's persistent data under {@link Keys#PLACED_BY_PLAYER}
 * (one int per block: local x, z and the height), so it survives restarts and unloads with the chunk.
 * A chunk holds at most {@code anti-abuse.placed-blocks-per-chunk} entries: the oldest go first.
 */
public final class PlacedBlocks {

    private final BattlePassCore core;

    public PlacedBlocks(BattlePassCore core) {
        this.core = core;
    }

    /** Remembers a block a player just placed. */
    public void mark(Block block) {
        PersistentDataContainer pdc = block.getChunk().getPersistentDataContainer();
        int[] list = read(pdc);
        int packed = pack(block);
        for (int value : list) {
            if (value == packed) return;
        }
        int cap = core.settings().placedBlocksPerChunk();
        int keep = Math.min(list.length, cap - 1);
        int[] next = Arrays.copyOfRange(list, list.length - keep, list.length + 1);
        next[keep] = packed;
        pdc.set(Keys.PLACED_BY_PLAYER, PersistentDataType.INTEGER_ARRAY, next);
    }

    /** Forgets a block (it was broken); returns whether a player had placed it. */
    public boolean forget(Block block) {
        PersistentDataContainer pdc = block.getChunk().getPersistentDataContainer();
        int[] list = read(pdc);
        int packed = pack(block);
        for (int i = 0; i < list.length; i++) {
            if (list[i] != packed) continue;
            if (list.length == 1) {
                pdc.remove(Keys.PLACED_BY_PLAYER);
            } else {
                int[] next = new int[list.length - 1];
                System.arraycopy(list, 0, next, 0, i);
                System.arraycopy(list, i + 1, next, i, list.length - i - 1);
                pdc.set(Keys.PLACED_BY_PLAYER, PersistentDataType.INTEGER_ARRAY, next);
            }
            return true;
        }
        return false;
    }

    private static int[] read(PersistentDataContainer pdc) {
        int[] list = pdc.get(Keys.PLACED_BY_PLAYER, PersistentDataType.INTEGER_ARRAY);
        return list == null ? new int[0] : list;
    }

    /** Coordinate locali al chunk: x e z in 4 bit ciascuna, l'altezza sopra. */
    private static int pack(Block block) {
        return (block.getY() << 8) | ((block.getZ() & 15) << 4) | (block.getX() & 15);
    }
}
