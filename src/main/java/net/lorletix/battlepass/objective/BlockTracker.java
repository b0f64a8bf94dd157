package net.lorletix.battlepass.objective;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.ObjectiveType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Blocks: breaking (any block, ores, grown crops, logs, spawners), placing, and buckets.
 *
 * <p>A block a player placed is remembered by {@link PlacedBlocks}; broken again, it does not count for objectives
 * with {@code no-placed-blocks}, and pays no XP while {@code anti-abuse.ignore-placed-blocks} is on. Objectives with
 * {@code silk-touch} count only blocks broken with a silk-touch tool. Crops count when grown, planted or not.</p>
 */
public final class BlockTracker implements Listener {

    private final BattlePassCore core;

    public BlockTracker(BattlePassCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Material type = block.getType();
        Location at = block.getLocation();
        boolean placed = core.placed().forget(block);
        ItemStack tool = player.getInventory().getItemInMainHand();
        boolean silk = tool != null && tool.getEnchantments().containsKey(Enchantment.SILK_TOUCH);
        boolean farmed = placed && core.settings().antiFarmPlacedBlocks();

        broken(player, ObjectiveType.BLOCK_BREAK, type, at, placed, silk, farmed);
        String name = type.name();
        if (name.endsWith("_ORE") || type == Material.ANCIENT_DEBRIS) {
            broken(player, ObjectiveType.ORE_MINE, type, at, placed, silk, farmed);
        }
        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE")) {
            broken(player, ObjectiveType.LOG_CHOP, type, at, placed, silk, farmed);
        }
        if (type == Material.SPAWNER) {
            core.objectives().report(player, ObjectiveType.MOB_SPAWNER_BREAK, 1, at,
                    o -> dials(o, placed, silk) && o.matches(core, player, at), farmed);
        }
        // I raccolti si piantano sempre a mano: conta la maturazione, non chi li ha messi.
        if (block.getBlockData() instanceof Ageable crop && crop.getAge() >= crop.getMaximumAge()) {
            broken(player, ObjectiveType.CROP_HARVEST, type, at, false, silk, false);
        } else if (type == Material.MELON || type == Material.PUMPKIN) {
            broken(player, ObjectiveType.CROP_HARVEST, type, at, placed, silk, farmed);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        core.placed().mark(block);
        Player player = event.getPlayer();
        Material type = block.getType();
        Location at = block.getLocation();
        core.objectives().report(player, ObjectiveType.BLOCK_PLACE, 1, at,
                o -> o.matchesMaterial(core, player, at, type), false);
    }

    /** Either the fluid taken ({@code water}) or the bucket it filled ({@code water_bucket}) matches. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Player player = event.getPlayer();
        Location at = event.getBlockClicked().getLocation();
        Material fluid = event.getBlockClicked().getType();
        Material filled = event.getItemStack() == null ? null : event.getItemStack().getType();
        core.objectives().report(player, ObjectiveType.BUCKET_FILL, 1, at,
                o -> o.matchesMaterial(core, player, at, fluid) || o.matchesMaterial(core, player, at, filled), false);
    }

    /** Either the bucket emptied ({@code lava_bucket}) or what it held ({@code lava}) matches. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Player player = event.getPlayer();
        Location at = event.getBlockClicked().getLocation();
        Material bucket = event.getBucket();
        Material held = Material.matchMaterial(bucket.name().replace("_BUCKET", ""));
        core.objectives().report(player, ObjectiveType.BUCKET_EMPTY, 1, at,
                o -> o.matchesMaterial(core, player, at, bucket) || o.matchesMaterial(core, player, at, held), false);
    }

    private void broken(Player player, ObjectiveType type, Material material, Location at,
                        boolean placed, boolean silk, boolean farmed) {
        core.objectives().report(player, type, 1, at,
                o -> dials(o, placed, silk) && o.matchesMaterial(core, player, at, material), farmed);
    }

    /** The objective's anti-farm dials: placed blocks and silk touch. */
    private static boolean dials(Objective o, boolean placed, boolean silk) {
        return !(placed && o.noPlacedBlocks()) && (silk || !o.requireSilkTouch());
    }
}
