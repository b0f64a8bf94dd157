package net.lorletix.battlepass.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.util.ItemWriter;
import net.lorletix.battlepass.core.util.Keys;
import net.lorletix.battlepass.gui.admin.AdminChallengeMenu;
import net.lorletix.battlepass.gui.admin.AdminMenu;
import net.lorletix.battlepass.gui.admin.AdminPlayerListMenu;
import net.lorletix.battlepass.gui.admin.AdminPlayerMenu;
import net.lorletix.battlepass.gui.admin.AdminQuestMenu;
import net.lorletix.battlepass.gui.admin.AdminSeasonMenu;
import net.lorletix.battlepass.gui.admin.AdminTierListMenu;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameplayVerbs;
import standin.LicenseServer;
import standin.server.StandInPlayer;

/**
 * {@code /battlepassadmin}: the admin menu and its sub-menus, every subcommand, tab completion of the three commands,
 * the harmless mistakes, and the Premium-only parts answering as the Free edition. The config asks for MySQL and
 * cross-server sync, and the season has a paid track, so the Free edition has something to refuse.
 */
class AdminCommandTest {

    /**
     * A FLAT curve with base 100 makes the tier totals 100, 200 and 300 XP, and each free tier
     * pays 10 coins; the XP and coin figures in these tests follow from that.
     */
    private static final String SEASON = """
            season:
              id: s1
              tracks:
                free: {default: true}
                premium: {purchase: {enabled: true, pass-coins: 100}}
              tiers: {count: 3, curve: {type: FLAT, base: 100}}
              rewards:
                default:
                  free: ["coins: 10"]
              quest-pools: [daily]
            """;

    /**
     * One directory and one server are shared by every test in the class, so players, wallets and
     * seasons carry over between them and no test may rely on running first.
     */
    @TempDir
    static Path dir;
    static ServicesFixture fx;
    static LicenseServer licences;

    @BeforeAll
    static void start() throws Exception {
        // String.replace needs these exact texts in the bundled config.yml; if they change, MySQL
        // and sync stay off without any error and the Premium log lines looked for later never
        // appear.
        String config = new String(AdminCommandTest.class.getResourceAsStream("/config.yml").readAllBytes(),
                StandardCharsets.UTF_8).replace("  mysql:\n    enabled: false", "  mysql:\n    enabled: true")
                .replace("mode: \"AUTO\"", "mode: \"ON\"");
        Files.createDirectories(dir.resolve("plugins/ShadowBattlePass/quests"));
        // miner grants 150 XP and digger has no display name, so quest completion and a blank
        // display both get exercised.
        fx = ServicesFixture.start(dir, "config.yml", config, "seasons/season-1.yml", SEASON,
                "quests/daily.yml", "pool: {id: daily}\nquests:\n  miner: {display: Miner, objectives: "
                        + "[\"BLOCK_BREAK stone 2\"], xp: 150}\n  digger: {objectives: [\"BLOCK_BREAK dirt 5\"]}\n",
                "challenges.yml", "challenges:\n  siege: {display: Siege, objective: {type: MOB_KILL, target: zombie},"
                        + " goal: 5, duration: 1h, auto-start: false}\n",
                "vouchers.yml", "vouchers:\n  pouch: {display: Pouch, item: {material: GOLD_NUGGET},"
                        + " rewards: [\"coins: 25\"]}\n");
        licences = LicenseServer.start(0);
    }

    @AfterAll
    static void stop() {
        fx.server().stop();
        licences.stop();
    }

    /** A player past the join work (quests drawn one second after joining). */
    private static StandInPlayer join(String name, boolean op) {
        // Every player gets its op state set here, because the tab and menu tests depend on it.
        StandInPlayer player = fx.server().join(name);
        fx.server().op(name, op);
        fx.server().tick(40);
        // Join messages are discarded so the assertions see only the output of the command under
        // test.
        player.drain();
        return player;
    }

    private static List<String> console(String line) {
        // Console replies are read right after dispatch, without ticking, so only replies sent at
        // once are caught here.
        fx.server().console().drain();
        fx.server().dispatch(fx.server().console(), line);
        return fx.server().console().drain();
    }

    private static List<String> type(StandInPlayer player, String line) {
        player.drain();
        fx.server().dispatch(player, line);
        // Two ticks let anything scheduled for the next tick, such as a menu opening, happen
        // before the output is read.
        fx.server().tick(2);
        return player.drain();
    }

    private static Object click(StandInPlayer player, int slot, ClickType type) {
        fx.server().click(player, slot, type);
        fx.server().tick(2);
        // The holder of the top inventory tells which menu the click opened.
        return player.getOpenInventory().getTopInventory().getHolder();
    }

    private static PlayerPass pass(StandInPlayer player) {
        return fx.core().passes().of(player.getUniqueId());
    }

    @Test
    void playerSubcommandsChangeXpTiersCoinsTracksAndProgress() {
        StandInPlayer ann = join("Ann", false);
        UUID id = ann.getUniqueId();
        // 150 XP is past the 100 of tier 1 but short of the 200 of tier 2.
        assertEquals(List.of("Gave 150 XP to Ann."), console("bpa xp Ann 150"));
        assertEquals(1, pass(ann).tier());
        assertEquals(List.of("XP of Ann set to 50."), console("bpa setxp Ann 50"));
        assertEquals(50, pass(ann).xp());
        assertEquals(1, pass(ann).tier()); // no tier drop by default
        // One tier by default: the XP is raised to tier 2's total of 200.
        assertEquals(List.of("Gave 1 tiers to Ann."), console("bpa tier Ann"));
        assertEquals(200, pass(ann).xp());
        assertEquals(List.of("Ann is now at tier 3."), console("bpa settier Ann 3"));
        assertEquals(300, pass(ann).xp());

        // With an empty wallet nothing is taken; 0 + 40 + 5 = 45 below proves it.
        assertEquals(List.of("Gave -15 coins to Ann."), console("bpa coins Ann -15")); // nothing to take yet
        console("bpa coins Ann 40");
        assertEquals(List.of("Gave coins: 5 to Ann."), console("bpa give Ann coins: 5"));
        assertEquals(45, fx.core().wallet().balance(id));
        console("bpa give Ann booster:"); // no multiplier given: the 1.5 default
        assertTrue(fx.core().boosters().activeFor(ann).stream().anyMatch(b -> !b.global() && b.multiplier() == 1.5));
        console("bpa give Ann booster: 2.5 1h"); // a decimal amount is kept, not cut to 2
        assertEquals(2.5, fx.core().boosters().multiplierFor(ann));

        // the track pays its unclaimed tiers 1-3 at once (10 coins each)
        assertEquals(List.of("Gave free to Ann (3 rewards claimed)."), console("bpa track give Ann free"));
        assertTrue(pass(ann).owns("free"));
        assertEquals(75, fx.core().wallet().balance(id));
        assertEquals(List.of("Took free from Ann."), console("bpa track take Ann free"));
        assertFalse(pass(ann).owns("free"));

        String recap = console("bpa recap Ann").get(0);
        assertTrue(recap.startsWith("{\"tier\":3,\"maxTier\":3,\"xp\":300,"), recap);
        assertEquals(List.of("Progress of Ann reset."), console("bpa reset Ann"));
        assertEquals(0, pass(ann).xp());
    }

    @Test
    void seasonAndTemplateSubcommands() {
        StandInPlayer ida = join("Ida", false);
        try {
            assertEquals(List.of("Seasons (1):", "- s1 (3 tiers, seasons/season-1.yml) *"), console("bpa season list"));
            // tiers below 5 are raised to 5
            assertEquals(List.of("Season s2 created: 5 tiers, 10 days in seasons/s2.yml."),
                    console("bpa season create s2 1 10"));
            assertNotNull(fx.core().seasons().get("s2"));
            assertEquals(List.of("Season s2 started."), console("bpa season start s2"));
            assertEquals("s2", fx.core().seasons().activeId());
            // its 10 days count from the start, across a reload
            long ends = fx.core().seasons().startedAt() + 864_000_000L;
            assertEquals(ends, fx.core().seasons().active().endMillis());
            // A reload must keep the end tied to the start time, not to the moment of loading.
            fx.core().seasons().load();
            assertEquals(ends, fx.core().seasons().active().endMillis());
            assertEquals(List.of("Season s2 ended."), console("bpa season end"));
            assertNotNull(fx.core().meta().get("season_ended_s2"));
            console("bpa xp Ida 70"); // not written yet: the reset below still leaves it at 0
            // Any row count is accepted; only the table count below has to be 0.
            assertTrue(console("bpa season reset s2").get(0).matches("Season s2 reset \\(\\d+ rows deleted\\)\\."));
            assertEquals(0, fx.core().database().count("SELECT COUNT(*) FROM " + fx.core().database().tPass
                    + " WHERE season = ?", "s2"));
            assertEquals(List.of("Seasons follow their dates again."), console("bpa season auto"));
            assertFalse(fx.core().seasons().forced());
            assertEquals(0, fx.core().seasons().startedAt()); // s1 by its dates: not s2's start
        } finally {
            // Restored in finally so the other tests still find s1 running if an assertion here
            // fails.
            fx.core().seasons().start("s1", null);
        }
        console("bpa xp Ida 50");
        console("bpa season start s2"); // s1 is written at the switch: its recap reads the tables
        assertEquals(50L, fx.core().recap().build(ida.getUniqueId(), fx.core().seasons().get("s1"))
                .stats().get("xp_earned"));
        console("bpa xp Ida 70");
        console("bpa season start s1");
        assertEquals(50, pass(ida).xp()); // each season keeps its own pass and stats
        assertEquals(50, fx.core().stats().get(ida.getUniqueId(), "xp_earned"));
        List<String> templates = console("bpa template list");
        assertEquals("Templates (1):", templates.get(0));
        // Template names are shown as the template file defines them.
        assertTrue(templates.get(1).startsWith("- quick-start (Partenza rapida, "), templates.get(1));
        List<String> info = console("bpa template info quick-start");
        assertEquals("Template Partenza rapida (quick-start)", info.get(0));
        assertTrue(info.contains("  - seasons/quick-start.yml"), info::toString);
        assertEquals("Apply with /bpa template apply quick-start", info.get(info.size() - 1));
    }

    @Test
    void aSteepCurveKeepsItsTierTotalsClimbing() throws Exception {
        // An EXPONENTIAL curve with multiplier 10 outgrows a long within a few tiers; the total
        // must stop at Long.MAX_VALUE rather than wrap to a negative number.
        Path file = dir.resolve("steep.yml"); // steps past tier 16 are the largest long
        Files.writeString(file, "season:\n  id: steep\n  tiers: {curve: {type: EXPONENTIAL, multiplier: 10}}\n");
        assertEquals(Long.MAX_VALUE, Season.parse(fx.core(), new ConfigFile("seasons/steep.yml", file.toFile())).totalXp());
    }

    @Test
    void challengeQuestBoosterAndVoucherSubcommands() {
        // A stopped challenge ends its line with a space where a running one shows "*".
        assertEquals(List.of("Challenges (1):", "- siege goal 5 progress 0 "), console("bpa challenge list"));
        assertEquals(List.of("Challenge siege started."), console("bpa challenge start siege"));
        assertEquals("- siege goal 5 progress 0 *", console("bpa challenge list").get(1));
        assertEquals(List.of("Challenge siege stopped."), console("bpa challenge stop siege"));
        // Starting and stopping can be repeated on the same challenge.
        assertEquals(List.of("Challenge siege started."), console("bpa challenge start siege")); // same cycle again
        assertEquals(List.of("Challenge siege stopped."), console("bpa challenge stop siege"));
        assertTrue(fx.core().challenges().running().isEmpty());

        StandInPlayer bob = join("Bob", false);
        assertEquals(List.of("Quest miner completed."), console("bpa quest complete Bob miner"));
        assertTrue(fx.core().quests().isCompleted(bob.getUniqueId(), "miner"));
        // Completing one quest by command leaves the other quests of the pool untouched.
        assertEquals(0, fx.core().quests().progressOf(bob, fx.core().quests().quest("digger")).counter(0));
        assertEquals(List.of("Quests of Bob reset."), console("bpa quest reset Bob"));
        assertFalse(fx.core().quests().isCompleted(bob.getUniqueId(), "miner"));
        assertEquals(List.of("New cycle started for pool daily."), console("bpa quest cycle daily"));

        assertEquals(List.of("Global booster 1.5x started for 1h 0m."), console("bpa booster global 1.5 1h"));
        assertEquals(1.5, fx.core().boosters().multiplierFor(bob));
        assertEquals(List.of("Gave a 3.0x booster to Bob."), console("bpa booster Bob 3 30m"));
        // With the 1.5 global booster still on, the result is 3.0, not 1.5 x 3 = 4.5: the personal
        // booster is not stacked on the global one.
        assertEquals(3.0, fx.core().boosters().multiplierFor(bob));

        // "-" stands where a voucher names no track.
        assertEquals(List.of("Vouchers (1):", "- pouch track - rewards 1"), console("bpa voucher list"));
        assertEquals(List.of("Gave 2 x pouch to Bob."), console("bpa voucher give Bob pouch 2"));
        ItemStack held = bob.getInventory().getItemInMainHand();
        // Both vouchers end up as one stack of 2 in the main hand.
        assertEquals(2, held.getAmount());
        assertEquals("pouch", held.getItemMeta().getPersistentDataContainer()
                .get(Keys.VOUCHER, PersistentDataType.STRING));
    }

    @Test
    void infoReloadItemAndLicenceSubcommands() throws Exception {
        List<String> info = console("bpa info");
        assertEquals("ShadowBattlePass v" + fx.core().version(), info.get(0));
        // "-" is shown where the active season has no time left to report.
        assertEquals("Season: s1 (3 tiers, - left)", info.get(2));
        assertEquals("Content: " + fx.core().quests().questCount() + " quests in " + fx.core().quests().pools().size()
                + " pools, 1 challenges, " + fx.core().shop().size() + " shop entries", info.get(3));
        StandInPlayer dan = join("Dan", false);
        console("bpa xp Dan 150");
        assertTrue(console("bpa reload").get(0).matches("Reloaded in \\d+ ms \\(0 problems\\)\\."));
        fx.config("license.server", licences.url()); // after the reload, which reads config.yml again
        assertEquals(150, pass(dan).xp()); // what was not written yet survives the reload

        StandInPlayer cy = join("Cy", true);
        cy.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
        assertEquals(List.of("Item: DIAMOND x3", "A plain item: use it by its material.",
                "Long form for the content files:", "  material: DIAMOND", "  amount: 3"), type(cy, "bpa item"));

        List<String> licence = console("bpa license");
        assertEquals("State: Free", licence.get(1));
        assertEquals("No licence key: running the Free edition.", licence.get(licence.size() - 1));
        assertEquals(List.of("That is not a licence key."), console("bpa license activate abc"));
        // A mutable copy, because the licence server's answer arrives later and is appended to it.
        List<String> claim = new ArrayList<>(console("bpa license claim ORDER-7"));
        assertEquals("Asking " + licences.url() + " for the key of this purchase...", claim.get(0));
        String refused = "The licence server refused the claim: " + LicenseServer.REFUSAL;
        // Polls up to 100 x 50 ms = 5 s; settle runs the work that is waiting so the asynchronous
        // reply can reach the console.
        for (int i = 0; i < 100 && !claim.contains(refused); i++) {
            Thread.sleep(50);
            fx.server().settle();
            claim.addAll(fx.server().console().drain());
        }
        assertTrue(claim.contains(refused), claim::toString);
        assertEquals(List.of("State: Free"), console("bpa license refresh"));
        // A refused claim leaves no licence behind.
        assertNull(fx.core().licenses().license());
    }

    @Test
    void adminMenuOpensEachSubMenuAndComesBack() {
        StandInPlayer ada = join("Ada", true);
        type(ada, "bpa");
        assertInstanceOf(AdminMenu.class, ada.getOpenInventory().getTopInventory().getHolder());
        assertTrue(fx.server().describeOpenMenu(ada).contains("Storage: H2"), fx.server().describeOpenMenu(ada));
        // Each row: slot to click, expected menu, text that menu must show, and the slot of its
        // back button (40 for the challenge menu, 49 for the rest).
        Object[][] subs = {{10, AdminSeasonMenu.class, "Id: s1 (seasons/season-1.yml)", 49},
            {12, AdminTierListMenu.class, "Tier 3", 49}, {14, AdminQuestMenu.class, "Id: daily | Period: DAILY", 49},
            {30, AdminChallengeMenu.class, "Id: siege", 40}, {16, AdminPlayerListMenu.class, "Ada", 49}};
        for (Object[] sub : subs) {
            assertInstanceOf((Class<?>) sub[1], click(ada, (Integer) sub[0], ClickType.LEFT));
            assertTrue(fx.server().describeOpenMenu(ada).contains((String) sub[2]), fx.server().describeOpenMenu(ada));
            // The player list is left open because the next step clicks a player inside it.
            if (sub[1] != AdminPlayerListMenu.class) {
                assertInstanceOf(AdminMenu.class, click(ada, (Integer) sub[3], ClickType.LEFT));
            }
        }
        // the first online player's panel: coins typed in chat
        UUID first = Bukkit.getOnlinePlayers().iterator().next().getUniqueId();
        long before = fx.core().wallet().balance(first);
        assertInstanceOf(AdminPlayerMenu.class, click(ada, 10, ClickType.LEFT));
        // Slot 12 of the player panel asks for a coin amount in chat; the 70 typed next is added
        // and the panel opens again.
        click(ada, 12, ClickType.LEFT);
        fx.server().chat(ada, "70");
        fx.server().tick(2);
        assertEquals(before + 70, fx.core().wallet().balance(first));
        assertInstanceOf(AdminPlayerMenu.class, ada.getOpenInventory().getTopInventory().getHolder());

        type(ada, "bpa");
        ada.drain();
        // Slot 34 reloads, then the admin menu opens again.
        assertInstanceOf(AdminMenu.class, click(ada, 34, ClickType.LEFT)); // reload, then the menu again
        assertTrue(ada.drain().stream().anyMatch(l -> l.startsWith("Reloaded in ")));
    }

    @Test
    void tierEditorWritesTheModelDataOfAGridItem() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setCustomModelData(7);
        sword.setItemMeta(meta);
        assertEquals(Map.of("type", "ITEM", "item", Map.of("material", "DIAMOND_SWORD", "model-data", 7)),
                ItemWriter.asRewardEntry(sword));
    }

    @Test
    void tabCompletesTheThreeCommands() {
        StandInPlayer eve = join("Eve", true);
        // Completions keep the command's own order, not alphabetical order.
        assertEquals(List.of("setxp", "settier", "season"), fx.server().tab(eve, "bpa se"));
        assertEquals(List.of("info", "activate", "claim", "refresh"), fx.server().tab(eve, "bpa license "));
        assertEquals(List.of("pouch"), fx.server().tab(eve, "bpa voucher give Eve "));
        assertEquals(List.of("siege"), fx.server().tab(eve, "bpa challenge start "));
        assertEquals(List.of("xp", "quests", "streak", "coins"), fx.server().tab(eve, "bp top "));
        assertEquals(List.of("list", "claim", "reroll"), fx.server().tab(eve, "quests "));
        assertEquals(List.of("miner", "digger"), fx.server().tab(eve, "quests claim "));
        // A player who is not op gets no admin completions.
        assertEquals(List.of(), fx.server().tab(join("Gus", false), "bpa "));
    }

    @Test
    void harmlessMistakesAreAnsweredWithTheirMessage() {
        join("Hal", false);
        assertEquals(List.of("Unknown player: Nobody"), console("bpa give Nobody coins: 5"));
        assertEquals(List.of("Unknown player: Nobdy"), console("bpa coins Nobdy 100"));
        assertEquals(List.of("Not a valid number: lots"), console("bpa xp Hal lots"));
        assertEquals(List.of("Say an amount."), console("bpa coins Hal"));
        // A missing argument is echoed as "null" in the reply.
        assertEquals(List.of("Unknown quest: null"), console("bpa quest complete Hal"));
        assertEquals(List.of("Unknown season: null"), console("bpa season start"));
        assertEquals(List.of("Only players can do this."), console("bpa item"));
        // An unknown subcommand answers with the help, whose first line names the command.
        assertEquals("/battlepassadmin (alias /bpa)", console("bpa frobnicate").get(0));
    }

    @Test
    void premiumOnlyPartsAnswerAsTheFreeEdition() {
        List<String> log = fx.server().log();
        // These lines are logged at start-up, since the config asks for MySQL and sync.
        for (String line : List.of("[free] MySQL is a Premium feature: this start-up uses the local file.",
                "[free] cross-server pass is a Premium feature.", "[free] placeholders is a Premium feature.",
                "[free] holograms is a Premium feature.", "[free] vouchers and gifts is a Premium feature.")) {
            assertTrue(log.stream().anyMatch(l -> l.contains(line)), line);
        }
        assertTrue(fx.core().database().usingLocalFile());
        // Sync was set to ON in config.yml but reports off.
        assertEquals(List.of("Sync: off (off, every 3s)"), console("bpa sync"));
        assertEquals(List.of("Holograms need ShadowBasics."), console("bpa hologram"));
        assertEquals(List.of("Ready-made battle passes are a Premium feature: this server runs the Free edition."),
                console("bpa template apply quick-start"));
        assertFalse(Files.exists(dir.resolve("plugins/ShadowBattlePass/seasons/quick-start.yml")));
        // The paid premium track is dropped from s1, leaving only the free one.
        assertEquals(List.of("free"), fx.core().seasons().get("s1").tracks().stream().map(Track::id).toList());

        StandInPlayer flo = join("Flo", true);
        type(flo, "bpa");
        // Slot 12 opens the tier list; slot 10 in it is refused, and the tier list stays open.
        click(flo, 12, ClickType.LEFT);
        flo.drain();
        assertInstanceOf(AdminTierListMenu.class, click(flo, 10, ClickType.LEFT));
        assertTrue(flo.drain().contains("The tier editor is a Premium feature: this server runs the Free edition."));
        for (String line : List.of("[free] templates is a Premium feature.", "[free] editor is a Premium feature.")) {
            assertTrue(fx.server().log().stream().anyMatch(l -> l.contains(line)), line);
        }
        fx.server().close(flo);

        // An item id from another namespace that cannot be resolved is given as 2 STONE instead.
        console("bpa give Flo item: itemsadder:ruby 2");
        assertEquals(new ItemStack(Material.STONE, 2), flo.getInventory().getItemInMainHand());
        flo.teleport(new Location(flo.getWorld(), 100, 64, 100));
        GameplayVerbs.run("breed", new String[] {"Flo", "COW"});
        assertEquals(List.of("Mob: COW (Cow)", "A plain COW: no custom id."), type(flo, "bpa mob"));

        // a voucher item does nothing on right click
        ItemStack pouch = fx.core().vouchers().create(fx.core().vouchers().get("pouch"), 1, "s1");
        flo.getInventory().setItemInMainHand(pouch);
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(flo, Action.RIGHT_CLICK_AIR, pouch, null,
                EquipmentSlot.HAND));
        assertEquals(1, flo.getInventory().getItemInMainHand().getAmount());
        assertEquals(0, fx.core().wallet().balance(flo.getUniqueId()));
    }
}
