package net.lorletix.battlepass.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.gui.InfoMenu;
import net.lorletix.battlepass.gui.LeaderboardMenu;
import net.lorletix.battlepass.gui.QuestMenu;
import net.lorletix.battlepass.gui.RecapMenu;
import net.lorletix.battlepass.gui.ShopMenu;
import net.lorletix.battlepass.shop.ShopService;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

/** {@code /battlepass}: the pass menu and its buttons, the info hub, every subcommand and the harmless mistakes. */
class PassCommandTest {

    /**
     * Bread costs 20 coins and may be bought once per cycle; the apple costs one tier instead of
     * coins.
     */
    private static final String SHOP = """
            categories:
              food: {display: Food, icon: BREAD}
            entries:
              bread: {category: food, display: Bread, icon: BREAD, price: {coins: 20}, rewards: ["item: BREAD 4"],
                limit-per-cycle: 1}
              apple: {category: food, display: Apple, icon: APPLE, price: {tiers: 1}, rewards: ["item: APPLE 1"]}
            """;

    @TempDir
    static Path dir;
    static ServicesFixture fx;

    @BeforeAll
    static void start() throws Exception {
        fx = ServicesFixture.start(dir, "shop.yml", SHOP);
    }

    @AfterAll
    static void stop() {
        fx.server().stop();
    }

    /** A player past the join work (one second after joining), with some pass XP. */
    private static StandInPlayer join(String name, long xp) {
        StandInPlayer player = fx.server().join(name);
        fx.server().tick(40);
        // XP is added straight through the service, so it counts without any quest or command.
        fx.core().passes().addXp(player.getUniqueId(), xp, "test");
        player.drain();
        return player;
    }

    private static List<String> type(StandInPlayer player, String line) {
        player.drain();
        fx.server().dispatch(player, line);
        fx.server().tick(2);
        return player.drain();
    }

    private static Object click(StandInPlayer player, int slot) {
        fx.server().click(player, slot, ClickType.LEFT);
        fx.server().tick(2);
        return player.getOpenInventory().getTopInventory().getHolder();
    }

    private static String menu(StandInPlayer player) {
        return fx.server().describeOpenMenu(player);
    }

    @Test
    void passMenuClaimsByClickAndItsButtonsOpenQuestsShopLeaderboardAndInfo() {
        // 150 XP puts Ann at tier 1, with its reward waiting to be claimed.
        StandInPlayer ann = join("Ann", 150);
        type(ann, "battlepass");
        assertTrue(menu(ann).contains("Tier 1") && menu(ann).contains("» Click to claim"), menu(ann));
        // Slot 18 holds tier 1; claiming pays its 10 coins.
        click(ann, 18);
        assertEquals(10, fx.core().wallet().balance(ann.getUniqueId()));
        assertTrue(menu(ann).contains("✔ Claimed"), menu(ann));

        // Each button click replaces the pass menu, so it is opened again before the next one.
        type(ann, "battlepass");
        assertInstanceOf(QuestMenu.class, click(ann, 2));
        type(ann, "battlepass");
        assertInstanceOf(LeaderboardMenu.class, click(ann, 7));
        type(ann, "battlepass");
        assertInstanceOf(InfoMenu.class, click(ann, 8));
        type(ann, "battlepass");
        assertInstanceOf(ShopMenu.class, click(ann, 6));

        // 10 coins do not buy the 20-coin bread; 30 do, once
        click(ann, 10);
        assertEquals(10, fx.core().wallet().balance(ann.getUniqueId()));
        fx.core().wallet().add(ann.getUniqueId(), 20, "test");
        type(ann, "battlepass shop");
        // 30 - 20 = 10 coins left, and 4 bread in the inventory.
        click(ann, 10);
        assertEquals(10, fx.core().wallet().balance(ann.getUniqueId()));
        assertTrue(java.util.Arrays.stream(ann.getInventory().getContents())
                .anyMatch(item -> item != null && item.getType() == Material.BREAD && item.getAmount() == 4));
        // the stock of this season's cycle leaves out the purchases of another season
        fx.core().database().update("UPDATE " + fx.core().database().tPurchases + " SET season = ?", "s0");
        type(ann, "battlepass shop");
        assertTrue(menu(ann).contains("Left: 1"), menu(ann));
        // a price in tiers takes them: tier 1 buys the apple once
        assertEquals(ShopService.Result.OK, fx.core().shop().buy(ann, "apple"));
        // Paying one tier drops Ann from tier 1 to 0, so a second apple cannot be afforded.
        assertEquals(0, fx.core().passes().of(ann.getUniqueId()).tier());
        assertEquals(ShopService.Result.CANNOT_AFFORD, fx.core().shop().buy(ann, "apple"));
    }

    @Test
    void infoHubShowsTracksBoostersChallengeStreakMailboxAndRecap() {
        StandInPlayer bea = join("Bea", 150);
        type(bea, "bp claim");
        type(bea, "battlepass info");
        String info = menu(bea);
        for (String part : List.of("✔ Unlocked", "XP booster x1", "No challenge running", "Login streak: 1",
                "Mailbox (0)", "Your season", "Coins earned: 10")) {
            assertTrue(info.contains(part), part + " in " + info);
        }
        // Slot 31 of the info hub opens the recap.
        assertInstanceOf(RecapMenu.class, click(bea, 31));
        type(bea, "battlepass quests");
        assertInstanceOf(QuestMenu.class, bea.getOpenInventory().getTopInventory().getHolder());
        type(bea, "battlepass recap");
        assertTrue(menu(bea).contains("150 XP"), menu(bea));
    }

    @Test
    void subcommandsAnswerWithWhatTheyCompute() {
        // 250 XP reaches tier 2: two rewards to claim, one per command below.
        StandInPlayer cid = join("Cid", 250);
        assertEquals(List.of("Login streak: 1 days (best 1, total 1)"), type(cid, "bp streak"));
        assertEquals(List.of("Your mailbox is empty."), type(cid, "bp mailbox"));
        assertEquals("Battle Pass (/battlepass, /bp)", type(cid, "bp help").get(0));
        assertEquals(List.of("Unknown action foo. Try /bp help"), type(cid, "bp foo"));

        assertTrue(type(cid, "bp claim 1").contains("You claimed 1 rewards."));
        assertTrue(type(cid, "bp claim all").contains("You claimed 1 rewards."));
        assertEquals(List.of("Nothing to claim."), type(cid, "bp claim"));
        // 2 claimed tiers x 10 coins = 20.
        assertEquals(List.of("Coins: 20 (earned 20, spent 0)"), type(cid, "bp coins"));

        assertEquals(List.of("Languages: en_US, it_IT. Use /bp lang <tag> or auto."), type(cid, "bp lang"));
        // Once set, replies come in the chosen language, as the coins line shows.
        assertEquals(List.of("Lingua impostata: it_IT."), type(cid, "bp lang it_IT"));
        assertEquals(List.of("Monete: 20 (guadagnate 20, spese 0)"), type(cid, "bp coins"));
        assertEquals(List.of("Lingua sconosciuta xx. Disponibili: en_US, it_IT"), type(cid, "bp lang xx"));
        assertEquals(List.of("Language follows your client again."), type(cid, "bp lang auto"));

        // Only the first two lines are compared; more may follow.
        assertEquals(List.of("Top players (xp)", "#1 Cid - 250 (tier 2)"), type(cid, "bp top xp").subList(0, 2));
        type(cid, "bp top");
        assertInstanceOf(LeaderboardMenu.class, cid.getOpenInventory().getTopInventory().getHolder());

        // the Free edition keeps one free track: nothing to gift; and the harmless mistakes
        join("Dot", 0);
        // Dot has no XP; with only the free track left there is nothing that can be gifted.
        assertEquals(List.of("That track cannot be gifted."), type(cid, "bp gift Dot"));
        assertEquals(List.of("Unknown player: Zed"), type(cid, "bp gift Zed"));
        // A missing player name is echoed as "?".
        assertEquals(List.of("Unknown player: ?"), type(cid, "bp gift"));
        assertEquals(List.of("Not a valid number: abc"), type(cid, "bp claim abc"));
    }
}
