package net.lorletix.battlepass.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.ShadowBattlePassPlugin;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.quest.QuestService.RerollResult;
import net.lorletix.battlepass.shop.ShopService.Result;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.plugins.StandInPlugins;
import standin.server.StandInServer;

/** The jobs of issue 11, with the stand-in Vault economy, ShadowSkyBlock and ShadowRegions loaded first. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StandInPluginsTest {

    /**
     * money-pack costs 100 money and pays 10 coins. islander needs an island level of at least 10,
     * so a level of exactly 10 passes.
     */
    private static final String SHOP = """
            entries:
              money-pack: {price: {money: 100}, rewards: ["coins: 10"]}
              islander: {conditions: ["island-level: >= 10"], rewards: ["coins: 5"]}
            """;
    /**
     * With size 1 the pool holds a single active quest, so get(0) is the whole draw. With only two
     * quests, a reroll has to land on the other one. A reroll costs both 5 coins and 30 money.
     */
    private static final String DAILY = """
            pool: {id: daily, period: DAILY, size: 1, rerolls: {amount: 1, cost-coins: 5, cost-money: 30}}
            quests:
              walk-a: {objectives: ["DISTANCE_WALK 100"]}
              walk-b: {objectives: ["DISTANCE_WALK 200"]}
            """;
    /**
     * climber has no conditions, so it is always drawn. arena is drawn only while the region
     * condition holds.
     */
    private static final String MONTHLY = """
            pool: {id: monthly, period: MONTHLY}
            quests:
              climber: {objectives: ["ISLAND_LEVEL 50"]}
              arena: {conditions: ["region: arena"], objectives: ["DISTANCE_WALK 100"]}
            """;

    @TempDir
    static Path dir;
    private StandInServer server;
    private BattlePassCore core;

    @BeforeAll
    void start() throws Exception {
        // The season, shop and pool files have to be on disk before loadPlugin, because the plugin
        // reads them when it loads.
        Path data = dir.resolve("plugins/ShadowBattlePass");
        Files.createDirectories(data.resolve("seasons"));
        Files.createDirectories(data.resolve("quests"));
        Files.writeString(data.resolve("seasons/season-1.yml"), ServicesFixture.SEASON);
        Files.writeString(data.resolve("shop.yml"), SHOP);
        Files.writeString(data.resolve("quests/daily.yml"), DAILY);
        Files.writeString(data.resolve("quests/monthly.yml"), MONTHLY);
        server = StandInServer.start(dir.toFile());
        StandInPlugins.load(server); // before the plugin, as softdepend orders them
        core = ((ShadowBattlePassPlugin) server.loadPlugin(getClass().getClassLoader())).core();
    }

    @AfterAll
    void stop() {
        server.stop();
    }

    /**
     * The value is set in memory and the settings are rebuilt from it. Nothing undoes the change,
     * so it lasts for every later test on this shared server.
     */
    private void config(String path, Object value) {
        core.configs().main().set(path, value);
        core.settings().load(core.configs().main());
    }

    private static double balance(Player p) {
        return StandInPlugins.economy().balance(p.getUniqueId());
    }

    /**
     * The island is named after its owner, and the owner is its first member.
     */
    private static void island(Player owner, Player... others) {
        List<UUID> members = new ArrayList<>(List.of(owner.getUniqueId()));
        for (Player p : others) members.add(p.getUniqueId());
        StandInPlugins.islands().island(owner.getName(), members);
    }

    @Test
    void aShopEntryPricedInMoneyIsPaidThroughTheEconomy() {
        Player ann = server.join("Ann");
        StandInPlugins.economy().give(ann.getUniqueId(), 50);
        // 50 is short of the price of 100.
        assertEquals(Result.CANNOT_AFFORD, core.shop().buy(ann, "money-pack"));
        StandInPlugins.economy().give(ann.getUniqueId(), 100);
        assertEquals(Result.OK, core.shop().buy(ann, "money-pack"));
        // 50 + 100 = 150 in the account, minus the price of 100, leaves 50.
        assertEquals(50D, balance(ann));
        assertEquals(10L, core.wallet().balance(ann.getUniqueId()));
    }

    @Test
    void aQuestRerollPricedInMoneyIsPaidThroughTheEconomy() {
        Player ben = server.join("Ben");
        server.tick(20); // quests are drawn a second after joining
        String drawn = core.quests().active(ben, "daily").get(0).id();
        core.wallet().add(ben.getUniqueId(), 5, "test");
        // The 5 coins cover the coin cost, but the money balance is still 0 against a cost of 30.
        // Both costs must be covered.
        assertEquals(RerollResult.CANNOT_AFFORD, core.quests().reroll(ben, drawn));
        assertEquals(5L, core.wallet().balance(ben.getUniqueId())); // a refused reroll takes nothing
        StandInPlugins.economy().give(ben.getUniqueId(), 30);
        assertEquals(RerollResult.OK, core.quests().reroll(ben, drawn));
        // The 30 given is exactly the money cost, so nothing is left.
        assertEquals(0D, balance(ben));
        assertNotEquals(drawn, core.quests().active(ben, "daily").get(0).id());
    }

    @Test
    void aMoneyRewardIsDepositedThroughTheEconomy() {
        Player cal = server.join("Cal");
        assertTrue(server.dispatch(server.console(), "bpa give Cal money: 250"));
        assertEquals(250D, balance(cal));
    }

    @Test
    void permissionAndCrateKeyRewardsRunTheirConfiguredCommands() {
        config("integrations.permissions.grant-command", "lp user <player> permission set <node> true");
        config("integrations.crates.give-command", "crazycrates give physical <crate> <amount> <player>");
        server.join("Dee");
        // Empties the console of join output, so only the two dispatched commands are left to
        // match.
        server.console().drain();
        server.dispatch(server.console(), "bpa give Dee permission: vip.fly");
        server.dispatch(server.console(), "bpa give Dee crate: vote 2");
        List<String> lines = server.console().drain();
        // The placeholders are filled from the reward. The command itself is unknown on this
        // server, and the test accepts that.
        assertTrue(lines.contains("dispatched: lp user Dee permission set vip.fly true -> no such command"),
                lines::toString);
        assertTrue(lines.contains("dispatched: crazycrates give physical vote 2 Dee -> no such command"),
                lines::toString);
    }

    @Test
    void theIslandLevelObjectiveFollowsTheIslandOfThePlayer() {
        Player eve = server.join("Eve");
        Player sam = server.join("Sam");
        island(sam, eve);
        Quest climber = core.quests().quest("climber");
        StandInPlugins.islands().level("Sam", 40);
        // 1200 ticks at 20 ticks a second is one minute, which is one poll. Level 40 is still
        // below the objective's 50.
        server.tick(1200); // the level is polled once a minute
        // Eve is a member but not the owner. Her progress follows Sam's island.
        assertFalse(core.quests().progressOf(eve, climber).completed());
        StandInPlugins.islands().level("Sam", 60);
        server.tick(1200);
        assertTrue(core.quests().progressOf(eve, climber).completed());
    }

    @Test
    void anIslandLevelConditionLocksAShopEntry() {
        Player fay = server.join("Fay");
        island(fay);
        StandInPlugins.islands().level("Fay", 9);
        assertEquals(Result.LOCKED, core.shop().buy(fay, "islander"));
        StandInPlugins.islands().level("Fay", 10);
        assertEquals(Result.OK, core.shop().buy(fay, "islander"));
    }

    @Test
    void aRegionConditionDecidesWhetherAQuestIsDrawn() {
        // The box spans x and z from 100 to 110 and y from 0 to 255 in "world". The quest
        // condition says "arena" and the region is "Arena", and the test expects them to match.
        StandInPlugins.regions().define("Arena", "world", 100, 0, 100, 110, 255, 110);
        Player gus = server.join("Gus");
        server.tick(20);
        // Right after joining, Gus is outside the box, so only climber qualifies.
        assertEquals(List.of(core.quests().quest("climber")), core.quests().active(gus, "monthly"));
        // 105, 64, 105 lies inside the box defined above.
        gus.teleport(new Location(gus.getWorld(), 105, 64, 105));
        // Clears his quests so the monthly pool is drawn again from his new position.
        core.quests().reset(gus.getUniqueId());
        assertTrue(core.quests().active(gus, "monthly").contains(core.quests().quest("arena")));
    }

    @Test
    void teamProgressIsSharedByIslandMembersAndPaidOncePerTeamTier() {
        config("team.enabled", true); // team.share 0.25, team.track free: 10 coins a tier
        Player hal = server.join("Hal");
        Player ivy = server.join("Ivy");
        island(hal, ivy);
        core.passes().award(hal, 400, "test"); // team: 100 XP, tier 1
        core.passes().award(ivy, 40, "test");  // team: 110 XP, still tier 1
        // 100 + 10 = 110 team XP is still tier 1. Ivy's 40 XP alone would not reach it.
        assertEquals(1, core.team().passOf(ivy).tier());
        // Each member is paid the 10 coins of tier 1 once, and the second award adds nothing.
        assertEquals(10L, core.wallet().earned(hal.getUniqueId()));
        assertEquals(10L, core.wallet().earned(ivy.getUniqueId()));
    }
}
