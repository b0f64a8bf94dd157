package net.lorletix.battlepass.objective;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.quest.ObjectiveType;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.raid.RaidFinishEvent;

/**
 * The player's own doings: biomes and worlds visited, deaths, sleep, chat, commands, vanilla levels, advancements,
 * raids won and portals.
 *
 * <p>It also feeds the anti-AFK clock of {@link ObjectiveBus}: turning the head, writing in chat or running a command
 * counts as activity; being pushed around (water, pistons) does not.</p>
 */
public final class PlayerTracker implements Listener {

    private final BattlePassCore core;
    /** Bioma in cui si trovava ciascun giocatore all'ultimo cambio di blocco. */
    private final Map<UUID, String> biomes = new ConcurrentHashMap<>();

    public PlayerTracker(BattlePassCore core) {
        this.core = core;
    }

    /** Activity on a turn of the head; a new biome once the player crosses into it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        Player player = event.getPlayer();
        // Only a turn of the head counts as activity, because water or a piston can move a
        // player's position without the player doing anything.
        if (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch()) {
            core.objectives().active(player.getUniqueId());
        }
        // Most move events stay inside one block, so they skip the biome lookup. The world check
        // matters because the same block coordinates in another world are a different place.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ() && from.getWorld() == to.getWorld()) {
            return;
        }
        String biome = to.getBlock().getBiome().getKey().getKey();
        // The previous value is null on the first block change after joining, or after onQuit
        // removed the entry.
        String before = biomes.put(player.getUniqueId(), biome);
        // With no stored biome, the block just left is the reference, so the first move only
        // counts if it crosses a biome border.
        if (before == null) before = from.getBlock().getBiome().getKey().getKey();
        if (!before.equals(biome)) {
            core.objectives().named(player, ObjectiveType.VISIT_BIOME, 1, biome, to);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Keeps the map to online players; after a rejoin, the biome is compared against the block
        // left again.
        biomes.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        core.objectives().named(player, ObjectiveType.VISIT_WORLD, 1, player.getWorld().getName(), player.getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        core.objectives().fire(event.getEntity(), ObjectiveType.DEATH, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSleep(PlayerBedEnterEvent event) {
        // A bed entry with any result but OK is not counted as sleep.
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) return;
        core.objectives().fire(event.getPlayer(), ObjectiveType.SLEEP, 1);
    }

    /** Chat arrives off the player's thread: the report hops onto it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        core.objectives().active(player.getUniqueId());
        // Turned into plain text before the hop, so the task carries only a String.
        String text = core.messages().plain(event.message());
        core.scheduler().entity(player, () ->
                core.objectives().named(player, ObjectiveType.CHAT_MESSAGE, 1, text, player.getLocation()));
    }

    /** The command line without its slash, so a target can name the command or the command with arguments. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        core.objectives().active(player.getUniqueId());
        // For example, "/home base" is reported as "home base".
        String line = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        core.objectives().named(player, ObjectiveType.COMMAND_RUN, 1, line, player.getLocation());
    }

    /** The level reached (an absolute value). */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLevel(PlayerLevelChangeEvent event) {
        // Reports the new level whichever way it changed, so going from 10 to 11 reports 11, not
        // 1.
        core.objectives().fire(event.getPlayer(), ObjectiveType.VANILLA_LEVEL, event.getNewLevel());
    }

    /** By key, e.g. {@code story/mine_diamond}; recipe unlocks are not advancements a player earns. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        String key = event.getAdvancement().getKey().getKey();
        if (key.startsWith("recipes/")) return;
        Player player = event.getPlayer();
        core.objectives().named(player, ObjectiveType.ADVANCEMENT, 1, key, player.getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRaid(RaidFinishEvent event) {
        // Each winner is credited separately. A raid with no winners fires nothing.
        for (Player winner : event.getWinners()) core.objectives().fire(winner, ObjectiveType.RAID_WIN, 1);
    }

    /** Matched by the cause ({@code nether_portal}, {@code end_portal}, {@code end_gateway}) or the world reached. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        Player player = event.getPlayer();
        // Lowercased with Locale.ROOT so that NETHER_PORTAL always becomes nether_portal, whatever
        // the default locale.
        String cause = event.getCause().name().toLowerCase(Locale.ROOT);
        // Without a destination world, only the cause carries a usable name.
        String world = event.getTo() == null || event.getTo().getWorld() == null ? "" : event.getTo().getWorld().getName();
        List<String> names = List.of(cause, world);
        // A single fire of 1, whether the cause, the world or both match.
        core.objectives().fire(player, ObjectiveType.PORTAL_ENTER, 1,
                o -> o.matchesAnyName(core, player, player.getLocation(), names));
    }
}
