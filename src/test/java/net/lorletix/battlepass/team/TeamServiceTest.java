package net.lorletix.battlepass.team;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.core.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamServiceTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aTeamTierUpPaysEachMemberOnce() throws Exception {
        ServicesFixture fx = ServicesFixture.start(dir);
        try {
            BattlePassCore core = fx.core();
            fx.config("team.enabled", true);
            fx.config("team.share", 1.0D);
            Player alice = fx.server().join("Alice");
            fx.server().settle();
            long before = core.wallet().earned(alice.getUniqueId());
            UUID bob = UUID.randomUUID(); // offline member
            // an island "isle" with both, behind the IslandProvider contract the bridge looks up
            Class api = Class.forName("net.lorletix.skyblock.api.IslandProvider");
            // Java routes hashCode, equals and toString through this handler too, so the first two
            // get identity answers; toString and any other call get the string "islands".
            Object islands = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (self, m, args) ->
                    switch (m.getName()) {
                        case "islandOf" -> "isle";
                        case "membersOf" -> List.of(alice.getUniqueId(), bob);
                        case "hasIsland" -> true;
                        case "levelOf" -> 0L;
                        case "hashCode" -> System.identityHashCode(self);
                        case "equals" -> self == args[0];
                        default -> "islands";
                    });
            // The provider is registered before detect() runs, since detect() is where the bridge
            // looks it up.
            Bukkit.getServicesManager().register(api, islands, core.plugin(), ServicePriority.Normal);
            core.skyblock().detect();

            core.team().share(alice, 250);  // 250 team XP: tiers 1 and 2
            core.team().share(alice, 10);   // still tier 2: nobody is paid again
            assertEquals(2, core.team().passOf(alice).tier());
            // Each member gains 20 over the two tiers. Alice is measured from her balance before
            // the shares.
            assertEquals(before + 20, core.wallet().earned(alice.getUniqueId()));
            // Bob never joined the server, yet he is paid the same 20.
            assertEquals(20L, core.wallet().earned(bob));

            // Flushed before querying, so the team XP and claims are in the database.
            core.team().flush();
            Database db = core.database();
            // Two tiers times two members gives 4 claim rows.
            assertEquals(4L, db.count("SELECT COUNT(*) FROM " + db.tTeamClaims + " WHERE team = 'isle'"));
            // 250 + 10 = 260: team XP keeps counting after the last tier reached.
            assertEquals(260L, db.count("SELECT xp FROM " + db.tTeams + " WHERE team = 'isle' AND season = 's1'"));
        } finally {
            // Stopped in finally, so a failed assertion still shuts the server down.
            fx.server().stop();
        }
    }
}
