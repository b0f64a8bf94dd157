/*
 * Turns entity events into objective reports on the ObjectiveBus, one handler per kind of event,
 * all at MONITOR priority so they only read the outcome. Each handler works out the player to
 * credit, a location and a matcher for the objectives' filters. Only kill reports can be marked
 * farmed; every other report pays the usual flat XP. Events are skipped when no player can be
 * credited or the event was cancelled, except the two death handlers, which do not check for
 * cancellation.
 */
package net.lorletix.battlepass.objective;

import java.util.Set;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.quest.ObjectiveType;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;

/**
 * Living things: kills (mobs, players, vanilla bosses, mobs of other plugins through {@code core.mobs()}), breeding,
 * taming, shearing, damage dealt and taken, and curing zombie villagers.
 *
 * <p>Mobs from a spawner do not count for objectives with {@code no-spawner-mobs}, and pay no XP while
 * {@code anti-abuse.ignore-spawner-mobs} is on.</p>
 */
public final class EntityTracker implements Listener {

    private final BattlePassCore core;

    public EntityTracker(BattlePassCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Player deaths are left to onPlayerKilled, so a player kill is never counted as a mob
        // kill.
        if (victim instanceof Player) return; // onPlayerKilled
        Player killer = victim.getKiller();
        if (killer == null) return;
        // A spawner mob is kept out of objectives that set noSpawnerMobs, and is marked farmed (so
        // the bus pays no XP) only when the anti-farm spawner setting is on.
        boolean spawner = victim.fromMobSpawner();
        boolean farmed = spawner && core.settings().antiFarmSpawners();
        Location at = victim.getLocation();
        ObjectiveBus bus = core.objectives();

        bus.report(killer, ObjectiveType.MOB_KILL, 1, at,
                o -> !(spawner && o.noSpawnerMobs()) && o.matchesEntity(core, killer, victim), farmed);
        // A dragon or wither kill is reported twice, as MOB_KILL and as BOSS_KILL. Each report
        // passes the gates and pays its own XP separately.
        if (victim.getType() == EntityType.ENDER_DRAGON || victim.getType() == EntityType.WITHER) {
            bus.report(killer, ObjectiveType.BOSS_KILL, 1, at,
                    o -> !(spawner && o.noSpawnerMobs()) && o.matchesEntity(core, killer, victim), farmed);
        }

        Set<String> ids = core.mobs().idsOf(victim);
        // A mob with no ids from core.mobs() skips the custom kill types below.
        if (ids.isEmpty()) return;
        bus.report(killer, ObjectiveType.CUSTOM_MOB_KILL, 1, at,
                o -> !(spawner && o.noSpawnerMobs()) && o.matchesAnyName(core, killer, at, ids), farmed);
        // One kill of a MythicMobs boss can give up to three more reports here (custom mob,
        // mythic, custom boss). Each one also counts against the per-second rate limit.
        if (ids.stream().anyMatch(id -> id.startsWith("mythicmobs:"))) {
            bus.report(killer, ObjectiveType.MYTHIC_KILL, 1, at,
                    o -> !(spawner && o.noSpawnerMobs()) && o.matchesAnyName(core, killer, at, ids), farmed);
        }
        if (core.mobs().isCustomBoss(ids)) {
            bus.report(killer, ObjectiveType.CUSTOM_BOSS_KILL, 1, at,
                    o -> !(spawner && o.noSpawnerMobs()) && o.matchesAnyName(core, killer, at, ids), farmed);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerKilled(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Killing yourself earns nothing. Objectives are matched on the victim's location only,
        // and the kill is never marked farmed.
        if (killer == null || killer == victim) return;
        core.objectives().report(killer, ObjectiveType.PLAYER_KILL, 1, victim.getLocation(),
                o -> o.matches(core, killer, victim.getLocation()), false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        if (!(event.getBreeder() instanceof Player player)) return;
        LivingEntity child = event.getEntity();
        core.objectives().report(player, ObjectiveType.ANIMAL_BREED, 1, child.getLocation(),
                o -> o.matchesEntity(core, player, child), false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        if (!(event.getOwner() instanceof Player player)) return;
        LivingEntity animal = event.getEntity();
        core.objectives().report(player, ObjectiveType.ANIMAL_TAME, 1, animal.getLocation(),
                o -> o.matchesEntity(core, player, animal), false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent event) {
        if (event.getEntity().getType() != EntityType.SHEEP) return;
        Player player = event.getPlayer();
        Location at = event.getEntity().getLocation();
        core.objectives().report(player, ObjectiveType.SHEAR_SHEEP, 1, at, o -> o.matches(core, player, at), false);
    }

    /** Damage dealt by hand or by a projectile the player shot, rounded to whole points. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageDealt(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // A player's projectile credits the player, so an arrow counts like a hit by hand.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            damager = shooter;
        }
        // This check runs after the shooter has replaced the projectile, so a player who shoots
        // himself is also skipped.
        if (!(damager instanceof Player player) || damager == event.getEntity()) return;
        // Math.round rounds half up, so 6.5 damage reports 7. A hit of 0.4 rounds to 0, and the
        // bus drops any report of 0 or less.
        long amount = Math.round(event.getFinalDamage());
        Entity victim = event.getEntity();
        core.objectives().report(player, ObjectiveType.DAMAGE_DEAL, amount, victim.getLocation(),
                o -> o.matchesEntity(core, player, victim), false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageTaken(EntityDamageEvent event) {
        // Bukkit also delivers entity-caused damage here, since EntityDamageByEntityEvent extends
        // EntityDamageEvent. So one PvP hit gives DAMAGE_DEAL to the attacker and DAMAGE_TAKEN to
        // the victim.
        if (!(event.getEntity() instanceof Player player)) return;
        long amount = Math.round(event.getFinalDamage());
        core.objectives().report(player, ObjectiveType.DAMAGE_TAKEN, amount, player.getLocation(),
                o -> o.matches(core, player, player.getLocation()), false);
    }

    /** A zombie villager cured: the player who gave the golden apple. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        if (event.getTransformReason() != EntityTransformEvent.TransformReason.CURED) return;
        if (!(event.getEntity() instanceof ZombieVillager zombie) || zombie.getConversionPlayer() == null) return;
        // The curing player is returned as an offline player, so getPlayer is null once that
        // player has left. The cure is then dropped rather than credited later.
        Player player = zombie.getConversionPlayer().getPlayer();
        if (player == null) return;
        Location at = zombie.getLocation();
        core.objectives().report(player, ObjectiveType.VILLAGER_CURE, 1, at, o -> o.matches(core, player, at), false);
    }
}
