package net.lorletix.battlepass.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.api.event.BattlePassClaimEvent;
import net.lorletix.battlepass.api.event.BattlePassTierUpEvent;
import net.lorletix.battlepass.api.event.BattlePassXpEvent;
import net.lorletix.battlepass.api.event.QuestCompleteEvent;
import net.lorletix.battlepass.api.event.SeasonEndEvent;
import net.lorletix.battlepass.api.event.SeasonStartEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

/** The ShadowBattlePassAPI service and the api/event events as another plugin sees them. */
class ApiTest {

    /**
     * JUnit creates a fresh directory for this test, so the plugin folder written below starts
     * empty on every run.
     */
    @TempDir
    Path dir;

    /** Another plugin's listener: records each event and doubles the XP of the source "double". */
    public static final class Watcher implements Listener {
        /**
         * Entries are added in the order the events fire; the assertion near the end compares the
         * whole list, order included.
         */
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void xp(BattlePassXpEvent e) {
            seen.add("xp " + e.player().getName() + " " + e.base() + " " + e.source());
            // Only the amount changes; base() still reports the 60 asked for, which is what the
            // "xp Ann 60 double" entry records.
            if (e.source().equals("double")) e.amount(e.amount() * 2);
        }

        @EventHandler
        public void tierUp(BattlePassTierUpEvent e) {
            // This event hands over a UUID rather than a player, so the name goes through
            // getOfflinePlayer.
            seen.add("tier " + Bukkit.getOfflinePlayer(e.player()).getName() + " " + e.season() + " " + e.tier());
        }

        @EventHandler
        public void claim(BattlePassClaimEvent e) {
            seen.add("claim " + e.player().getName() + " " + e.season() + " " + e.track() + " " + e.tier());
        }

        @EventHandler
        public void quest(QuestCompleteEvent e) {
            seen.add("quest " + e.player().getName() + " " + e.poolId() + " " + e.questId());
        }

        @EventHandler
        public void start(SeasonStartEvent e) {
            seen.add("start " + e.season());
        }

        @EventHandler
        public void end(SeasonEndEvent e) {
            seen.add("end " + e.season());
        }
    }

    @Test
    void anotherPluginReadsAndChangesProgressThroughTheServiceAndSeesTheEvents() throws Exception {
        Files.createDirectories(dir.resolve("plugins/ShadowBattlePass/quests"));
        // The quest-pools line is indented two spaces so it nests under the season key; the quest
        // gives 0 XP, so completing it leaves the XP at 120.
        ServicesFixture fx = ServicesFixture.start(dir,
                "seasons/season-1.yml", ServicesFixture.SEASON + "  quest-pools: [daily]\n",
                "quests/daily.yml", """
                        pool: {id: daily}
                        quests:
                          voter: {display: Voter, objectives: ["CUSTOM vote 2"], xp: 0}
                        """);
        try {
            ShadowBattlePassAPI api = Bukkit.getServicesManager().load(ShadowBattlePassAPI.class);
            Watcher watcher = new Watcher();
            Bukkit.getPluginManager().registerEvents(watcher, fx.core().plugin());
            assertEquals("s1", api.activeSeason());
            assertEquals(3, api.maxTier());
            assertEquals(List.of("s1"), api.seasonIds());

            StandInPlayer ann = fx.server().join("Ann");
            // 40 ticks are two seconds, past the delay before quests are drawn, so activeQuests is
            // already filled below.
            fx.server().tick(40);
            UUID id = ann.getUniqueId();
            // 60 XP doubled by the listener: tier 1 of 3 (100 XP each)
            assertEquals(120, api.awardXp(ann, 60, "double"));
            assertEquals(1, api.tier(id));
            assertEquals(120, api.xp(id));
            assertEquals(1, api.pendingRewards(id));
            fx.server().dispatch(ann, "bp claim all");

            assertEquals(List.of("voter"), api.activeQuests(id));
            api.fireCustom(ann, "vote", 1);
            // One of the two votes the objective asks for: 1 / 2 = 0.5.
            assertEquals(0.5, api.questProgress(id, "voter"));
            api.fireCustom(ann, "vote", 1);
            assertTrue(api.isQuestCompleted(id, "voter"));

            api.addCoins(id, 30, "test"); // 10 from the claimed tier
            // A failed take leaves the balance whole: 40 stays 40, then 40 - 15 = 25.
            assertFalse(api.takeCoins(id, 100, "test"));
            assertTrue(api.takeCoins(id, 15, "test"));
            assertEquals(25, api.coins(id));
            api.giveBooster(id, 2.0, 60_000, "test");
            assertEquals(2.0, api.xpMultiplier(ann));
            assertEquals(List.of("Ann"), api.topNames("xp", 5));
            assertEquals(1, api.rankOf(id));
            // The stat counts the 120 actually granted, not the 60 requested.
            assertEquals(120, api.stat(id, "xp_earned"));
            String recap = api.recapJson(id, null);
            assertTrue(recap.startsWith("{\"tier\":1,\"maxTier\":3,\"xp\":120,"), recap);
            assertNull(api.recapJson(id, "nosuch"));

            fx.server().dispatch(fx.server().console(), "bpa season end");
            fx.server().dispatch(fx.server().console(), "bpa season start s1");
            // Comparing the whole list also proves each event fired exactly once, in this order.
            assertEquals(List.of("xp Ann 60 double", "tier Ann s1 1", "claim Ann s1 free 1",
                    "quest Ann daily voter", "end s1", "start s1"), watcher.seen);

            // a season past its end is not chosen again by the clock
            Files.writeString(dir.resolve("plugins/ShadowBattlePass/seasons/season-1.yml"),
                    ServicesFixture.SEASON + "  end: \"2020-01-01 00:00\"\n");
            fx.server().dispatch(fx.server().console(), "bpa reload");
            // 2400 ticks are two minutes, giving the season clock time to run after the reload.
            fx.server().tick(2400);
            assertNull(api.activeSeason());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            fx.server().stop();
        }
    }
}
