package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Bridge towards ShadowSkyBlock, loaded by reflection so BattlePass keeps
 * loading on a server that does not run it.
 *
 * <p>The contract is {@code net.lorletix.skyblock.api.IslandProvider}: we look
 * it up in Bukkit's services manager and drive it with reflection, like the
 * other bridges.
 *
 * <p>The meaning of an island id is internal to the provider; this bridge never
 * builds one, it only forwards what {@link #islandOf(UUID)} returned.
 */
public final class SkyBlockBridge {

    private static final String PROVIDER = "net.lorletix.skyblock.api.IslandProvider";

    private final BattlePassCore core;

    /** The registered provider, or {@code null} when SkyBlock is absent. */
    private Object provider;

    private Method mIslandOf, mMembersOf, mLevelOf, mHasIsland;

    private String status = "absent";

    public SkyBlockBridge(BattlePassCore core) {
        this.core = core;
        detect();
    }

    /** Re-detects the provider. */
    public void detect() {
        // Only the provider is reset. Method handles from an earlier detection are never used
        // while provider is null.
        provider = null;
        try {
            Class<?> api = Class.forName(PROVIDER);
            RegisteredServiceProvider<?> reg =
                    Bukkit.getServicesManager().getRegistration(api);
            if (reg == null || reg.getProvider() == null) {
                status = "absent";
                return;
            }
            provider = reg.getProvider();
            Class<?> c = provider.getClass();
            // All four methods must exist. If any one is missing, the whole provider is dropped
            // and status becomes "absent".
            mIslandOf = c.getMethod("islandOf", UUID.class);
            mMembersOf = c.getMethod("membersOf", String.class);
            mLevelOf = c.getMethod("levelOf", String.class);
            mHasIsland = c.getMethod("hasIsland", UUID.class);
            status = "ShadowSkyBlock";
        } catch (Throwable ex) {
            // The interface is not on the classpath or the provider does not match:
            // the island requirements simply never match.
            provider = null;
            status = "absent";
        }
    }

    /** True when ShadowSkyBlock is present and answered. */
    public boolean available() {
        return provider != null;
    }

    /** Human readable status, for the diagnostics. */
    public String status() {
        return status;
    }

    /** Id of the island the player belongs to, or {@code null}. */
    public String islandOf(UUID player) {
        if (provider == null || player == null) {
            return null;
        }
        try {
            Object id = mIslandOf.invoke(provider, player);
            return id == null ? null : String.valueOf(id);
        } catch (Throwable ex) {
            // A failing provider means the player simply has no island here.
            return null;
        }
    }

    /** True when the player belongs to an island at all. */
    public boolean hasIsland(UUID player) {
        if (provider == null || player == null) {
            return false;
        }
        try {
            // A null or non-Boolean answer fails the cast or unboxing and lands in the catch,
            // giving false.
            return (Boolean) mHasIsland.invoke(provider, player);
        } catch (Throwable ex) {
            return false;
        }
    }

    /** Members of an island id. */
    public List<UUID> membersOf(String islandId) {
        if (provider == null || islandId == null) {
            return List.of();
        }
        try {
            Object result = mMembersOf.invoke(provider, islandId);
            // A result that is not a List gives an empty list. Elements that are not UUIDs are
            // skipped without notice.
            if (result instanceof List<?> list) {
                List<UUID> members = new ArrayList<>(list.size());
                for (Object o : list) {
                    if (o instanceof UUID u) {
                        members.add(u);
                    }
                }
                // This list is mutable. The empty results on the other paths come from List.of()
                // and are immutable.
                return members;
            }
        } catch (Throwable ex) {
            // Fall back to an empty list.
        }
        return List.of();
    }

    /** Island level of the player, or 0 when they have no island. */
    public long islandLevel(UUID player) {
        // The island is resolved first, so a player without an island never reaches levelOf.
        String island = islandOf(player);
        if (island == null) {
            return 0L;
        }
        try {
            // The cast needs a Long. An Integer or any other type throws and yields 0.
            return (long) mLevelOf.invoke(provider, island);
        } catch (Throwable ex) {
            return 0L;
        }
    }

    /** Island level by island id. */
    public long islandLevelOf(String islandId) {
        if (provider == null || islandId == null) {
            return 0L;
        }
        try {
            return (long) mLevelOf.invoke(provider, islandId);
        } catch (Throwable ex) {
            return 0L;
        }
    }
}
