package net.lorletix.battlepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.battlepass.challenge.ChallengeService;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.ObjectiveType;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.quest.QuestPool;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.shop.ShopService;

import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** The files in src/main/resources load, on a fresh data folder, into what they say. */
class BundledContentTest {

    /**
     * Static because one server is booted for the whole class. Every test shares this folder and
     * this core.
     */
    @TempDir
    static Path folder;
    static StandInServer server;
    static BattlePassCore core;

    @BeforeAll
    static void boot() throws Exception {
        server = StandInServer.start(folder.toFile());
        core = ((ShadowBattlePassPlugin) server.loadPlugin(BundledContentTest.class.getClassLoader())).core();
        // Run once here, so every test sees the server after it has settled from start-up.
        server.settle();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static String line(Reward r) {
        // Items print as "ITEM IRON_INGOTx8", and every other reward prints as its type and
        // amount, e.g. "XP 250".
        return r.type() + (r.item() != null ? " " + r.item().material() + "x" + r.item().amount() : " " + r.amountLong());
    }

    @Test
    void loadsWithoutWarningsButTheFreeOnes() throws Exception {
        // Parsed here too: the premium rewards (the Free cap drops that track) and the template's files.
        ConfigurationSection rewards = core.configs().get("seasons/season-1.yml").section("season.rewards");
        // Any warning raised while parsing these lands in the log that is checked below.
        for (String key : rewards.getKeys(false)) {
            Reward.parseList(core, rewards.getConfigurationSection(key).getList("premium"), "premium " + key);
        }
        for (String name : List.of("season", "quests")) {
            Path copy = folder.resolve(name + ".yml");
            // The folder is fresh for this run, so the copy finds no existing file to collide
            // with.
            Files.copy(core.plugin().getResource("templates/quick-start/" + name + ".yml"), copy);
            ConfigFile file = new ConfigFile("templates/" + name + ".yml", copy.toFile());
            assertNotNull(name.equals("season") ? Season.parse(core, file) : QuestPool.parse(core, file));
        }
        // Content parsers warn as "[season] ...", "[quest] ...", "[reward] ..."; the Free caps as "[free] ...".
        String prefix = "[WARNING] [ShadowBattlePass] ";
        // && binds tighter than ||: a line is bad if it has a content prefix other than [free], or
        // if it mentions configuration problems anywhere.
        List<String> bad = server.log().stream()
                .filter(l -> l.startsWith(prefix + "[") && !l.startsWith(prefix + "[free]")
                        || l.contains("Configuration problems")).toList();
        // On failure, the message lists the offending log lines.
        assertTrue(bad.isEmpty(), bad.toString());
    }

    @Test
    void seasonRunsNowWithItsRewardPatterns() {
        Season season = core.seasons().get("season-1");
        // The bundled season's dates must include the current time, or this test fails.
        assertTrue(season.running(System.currentTimeMillis()));
        // The lists compare in order, so both reward order and reward count are fixed by the
        // bundled file.
        assertEquals(List.of("ITEM IRON_INGOTx8", "XP 250"), season.tier(1).rewards("free").stream().map(BundledContentTest::line).toList());
        assertEquals(List.of("ITEM EXPERIENCE_BOTTLEx8"), season.tier(5).rewards("free").stream().map(BundledContentTest::line).toList());
        assertEquals(List.of("COINS 10"), season.tier(7).rewards("free").stream().map(BundledContentTest::line).toList());
        assertEquals(List.of("COINS 50", "ITEM DIAMONDx2"), season.tier(10).rewards("free").stream().map(BundledContentTest::line).toList());
        assertEquals(List.of("COINS 5"), season.tier(12).rewards("free").stream().map(BundledContentTest::line).toList());
        // Pool order is asserted as well as pool membership.
        assertEquals(List.of("daily", "weekly", "premium", "monthly", "seasonal", "chains"), season.questPools());
        assertTrue(season.tier(10).milestone() && season.tier(25).milestone());
    }

    @Test
    void everyPoolFileParses() {
        // Map.of has no fixed iteration order. Each pool is checked on its own, so the order does
        // not matter.
        Map<String, Integer> counts = Map.of("daily", 6, "weekly", 6, "premium", 3, "monthly", 4, "seasonal", 3, "chains", 3);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            QuestPool pool = QuestPool.parse(core, core.configs().get("quests/" + e.getKey() + ".yml"));
            assertEquals(e.getKey(), pool.id());
            // The pool id in the message names the pool whose count is wrong.
            assertEquals(e.getValue(), pool.count(), e.getKey());
        }
        QuestPool weekly = QuestPool.parse(core, core.configs().get("quests/weekly.yml"));
        assertEquals("WEEKLY", weekly.period());
        assertEquals(3, weekly.handoutSize());
        Quest any = weekly.quest("all-rounder");
        assertEquals(List.of(ObjectiveType.JUMP, ObjectiveType.PLAYTIME), any.objectives().stream().map(Objective::type).toList());
        // The goals follow the objectives' order: 500 for JUMP, then 120 for PLAYTIME.
        assertEquals(List.of(500L, 120L), any.objectives().stream().map(Objective::goal).toList());
        Objective zombies = QuestPool.parse(core, core.configs().get("quests/daily.yml")).quest("zombie-hunter").objective(0);
        assertEquals(Set.of("zombie"), zombies.names());
        assertEquals(10, zombies.goal());
        assertEquals(1, QuestPool.parse(core, core.configs().get("quests/premium.yml")).conditions().size());
        Quest step = QuestPool.parse(core, core.configs().get("quests/chains.yml")).quest("woodsman-2");
        assertEquals(List.of("woodsman-1"), step.requires());
        assertTrue(step.hidden());
    }

    @Test
    void shopChallengeBoostersRewardsVouchersTemplates() {
        assertEquals(4, core.shop().size());
        assertEquals(2, core.shop().categories().size());
        ShopService.Entry diamond = core.shop().entry("diamond");
        assertEquals(150, diamond.coinPrice());
        assertEquals(3, diamond.stockPerCycle());
        assertEquals(5, core.shop().entry("pass-xp").stockPerPlayer());

        ChallengeService.Challenge siege = core.challenges().definition("zombie-siege");
        assertEquals(ObjectiveType.MOB_KILL, siege.type());
        assertEquals(500, siege.goal());
        // 7,200,000 ms is two hours.
        assertEquals(7_200_000L, siege.durationMillis());
        assertEquals(List.of(DayOfWeek.SATURDAY), siege.days());
        assertEquals(LocalTime.of(18, 0), siege.at());
        // Only ranks 1, 3 and 10 have their own top rewards.
        assertEquals(Set.of(1, 3, 10), siege.topRewards().keySet());

        assertEquals(false, core.boosters().stacking());
        assertEquals(3.0, core.boosters().cap());

        assertTrue(core.rewards().bundleIds().containsAll(
                List.of("benvenuto", "cassa-comune", "cassa-rara", "cassa-epica", "season-end")));

        assertEquals(2, core.vouchers().size());
        assertEquals("premium", core.vouchers().get("premium-pass").unlockTrack());
        assertEquals(2, core.vouchers().get("coin-pouch").rewards().size());

        var template = core.templates().get("quick-start");
        assertEquals(2, template.files().size());
        for (String name : template.files().keySet()) {
            // Every file the template lists must also ship as a resource under its folder.
            assertNotNull(core.plugin().getResource("templates/quick-start/" + name + ".yml"), name);
        }
    }
}
