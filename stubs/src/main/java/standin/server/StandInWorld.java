// Stand-in server part: Paper's CraftWorld (a flat, empty world kept in memory).
package standin.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Blocks (AIR unless set), biomes (one default, per-block overrides), chunks with persistent data, entities,
 * time (advancing with the clock) and clear weather. What happens in it that nobody is told (drops, fireworks)
 * is noted for the runner to print.
 */
public final class StandInWorld implements World {

    /** The mob types Bukkit models as Monster. */
    static final Set<EntityType> MONSTERS = EnumSet.of(EntityType.BLAZE, EntityType.BOGGED, EntityType.BREEZE,
            EntityType.CAVE_SPIDER, EntityType.CREAKING, EntityType.CREEPER, EntityType.DROWNED,
            EntityType.ELDER_GUARDIAN, EntityType.ENDERMAN, EntityType.ENDERMITE, EntityType.EVOKER, EntityType.GIANT,
            EntityType.GUARDIAN, EntityType.HUSK, EntityType.ILLUSIONER, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE,
            EntityType.PILLAGER, EntityType.RAVAGER, EntityType.SILVERFISH, EntityType.SKELETON, EntityType.SPIDER,
            EntityType.STRAY, EntityType.VEX, EntityType.VINDICATOR, EntityType.WARDEN, EntityType.WITCH,
            EntityType.WITHER, EntityType.WITHER_SKELETON, EntityType.ZOGLIN, EntityType.ZOMBIE,
            EntityType.ZOMBIE_VILLAGER, EntityType.ZOMBIFIED_PIGLIN);

    private final StandInServer server;
    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, Material> blocks = new HashMap<>();
    private final Map<Long, BlockData> blockData = new HashMap<>();
    private final Map<Long, Biome> biomes = new HashMap<>();
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final List<String> notes = new ArrayList<>();
    private Biome defaultBiome = Biome.PLAINS;
    private long time = 1000;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        // The spawn is a fixed point, unlike CraftWorld, which returns the spawn location kept by
        // the world and changed by setSpawnLocation.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    Material type(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), Material.AIR);
    }

    void type(int x, int y, int z, Material material) {
        long k = key(x, y, z);
        if (material == null || material == Material.AIR) {
            blocks.remove(k);
        } else {
            blocks.put(k, material);
        }
        blockData.remove(k);
    }

    BlockData data(int x, int y, int z) {
        long k = key(x, y, z);
        return blockData.computeIfAbsent(k, kk -> StandInBlockData.of(type(x, y, z)));
    }

    void data(int x, int y, int z, BlockData data) {
        type(x, y, z, data.getMaterial());
        blockData.put(key(x, y, z), data);
    }

    Biome biome(int x, int y, int z) {
        return biomes.getOrDefault(key(x, y, z), defaultBiome);
    }

    void biome(int x, int y, int z, Biome biome) {
        biomes.put(key(x, y, z), biome);
    }

    /** Stand-in control: the biome of every block not set one by one. */
    public void setDefaultBiome(Biome biome) {
        this.defaultBiome = biome;
    }

    StandInChunk chunk(int cx, int cz) {
        return chunks.computeIfAbsent(((long) cx << 32) | (cz & 0xFFFFFFFFL), k -> new StandInChunk());
    }

    @Override
    public synchronized List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    synchronized void addEntity(Entity entity) {
        entities.add(entity);
    }

    synchronized void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        UUID id = UUID.randomUUID();
        Location at = location.clone();
        at.setWorld(this);
        StandInEntity entity;
        if (type == EntityType.PLAYER || type == EntityType.ITEM || type == EntityType.UNKNOWN) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        } else if (type == EntityType.ZOMBIE_VILLAGER) {
            entity = new StandInZombieVillager(server, id, at);
        } else if (MONSTERS.contains(type)) {
            entity = new StandInMonster(server, type, id, at);
        } else if (type == EntityType.FIREWORK_ROCKET) {
            entity = new StandInFirework(server, id, at);
        } else if (type == EntityType.ARROW) {
            entity = new StandInProjectile(server, type, id, at);
        } else if (type.isAlive()) {
            entity = new StandInLiving(server, type, id, at);
        } else {
            entity = new StandInEntity(server, type, id, at);
        }
        addEntity(entity);
        return entity;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Only Firework can be spawned by class here; Paper spawns any spawnable entity class, and
        // this stub throws for every other one.
        if (clazz == Firework.class) {
            return clazz.cast(spawnEntity(location, EntityType.FIREWORK_ROCKET));
        }
        throw new IllegalArgumentException("The stand-in world cannot spawn " + clazz.getName());
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands at exactly the given location, whereas CraftWorld shifts a natural drop
        // by a small random offset.
        Location at = location.clone();
        at.setWorld(this);
        StandInItem dropped = new StandInItem(server, UUID.randomUUID(), at, item);
        addEntity(dropped);
        note("dropped " + item.getType().name() + " x" + item.getAmount() + " at " + at.getBlockX() + ","
                + at.getBlockY() + "," + at.getBlockZ());
        return dropped;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = Math.floorMod(time, 24000L);
    }

    void advance(long ticks) {
        setTime(time + ticks);
    }

    @Override
    public boolean hasStorm() {
        // Always false here, while a real world can have rain.
        return false;
    }

    @Override
    public boolean isThundering() {
        // Always false here, while a real world can have thunder.
        return false;
    }

    synchronized void note(String line) {
        notes.add(line);
    }

    /** What happened in this world since the last drain (drops, fireworks). */
    public synchronized List<String> drainNotes() {
        List<String> out = new ArrayList<>(notes);
        notes.clear();
        return out;
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
