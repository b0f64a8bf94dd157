package net.lorletix.battlepass.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.quest.Quest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameplayVerbs;
import standin.server.StandInPlayer;

/** {@code /quests}: the menu, list, claim [id], reroll <id> with its coin price, and the harmless mistakes. */
class QuestCommandTest {

    /** Two of three quests are drawn: "spare" weighs nothing, so it only comes by reroll. */
    private static final String DAILY = """
            pool: {id: daily, size: 2, rerolls: {amount: 1, cost-coins: 50}}
            quests:
              miner: {display: Miner, objectives: ["BLOCK_BREAK stone 2"], xp: 150, rewards: ["coins: 5"]}
              hunter: {display: Hunter, objectives: ["MOB_KILL zombie 1"], xp: 50}
              spare: {display: Spare, objectives: ["JUMP 5"], weight: 0}
            """;

    /**
     * Static, so one server serves every test in the class; each test joins its own player so
     * quest progress and coins do not carry over between tests.
     */
    @TempDir
    static Path dir;
    static ServicesFixture fx;

    @BeforeAll
    static void start() throws Exception {
        // The quests folder is made before the fixture writes quests/daily.yml into it.
        Files.createDirectories(dir.resolve("plugins/ShadowBattlePass/quests"));
        // Appends quest-pools to the shared season text so this season draws its quests from the
        // daily pool defined above.
        fx = ServicesFixture.start(dir, "seasons/season-1.yml", ServicesFixture.SEASON + "  quest-pools: [daily]\n",
                "quests/daily.yml", DAILY);
    }

    @AfterAll
    static void stop() {
        fx.server().stop();
    }

    /** A player past the join work (quests drawn one second after joining). */
    private static StandInPlayer join(String name) {
        StandInPlayer player = fx.server().join(name);
        // Quests are drawn one second after joining; 40 ticks is two seconds at 20 ticks a second,
        // which leaves margin.
        fx.server().tick(40);
        // Drops the join messages so later checks see only what the commands print.
        player.drain();
        return player;
    }

    private static List<String> type(StandInPlayer player, String line) {
        // Drains first so output from earlier gameplay verbs is not counted as this command's
        // reply.
        player.drain();
        fx.server().dispatch(player, line);
        return player.drain();
    }

    private static void verb(String... words) {
        GameplayVerbs.run(words[0], Arrays.copyOfRange(words, 1, words.length));
        // Lets the verb's quest progress finish before the next check reads it.
        fx.server().settle();
    }

    @Test
    void listAndMenuShowTheDrawnQuests() {
        StandInPlayer ann = join("Ann");
        verb("break", "Ann", "stone");
        List<String> list = type(ann, "quests list");
        assertEquals("Your quests (2):", list.get(0));
        // One stone of two is 50%: on a 20-cell bar that is 10 filled and 10 empty cells.
        assertTrue(list.contains("- Miner (miner) " + "█".repeat(10) + "░".repeat(10) + " 50%"), list::toString);
        assertTrue(list.contains("    block break stone 1/2"), list::toString);
        assertTrue(list.contains("- Hunter (hunter) " + "░".repeat(20) + " 0%"), list::toString);
        assertTrue(list.contains("    mob kill zombie 0/1"), list::toString);

        type(ann, "quests");
        String menu = fx.server().describeOpenMenu(ann);
        // Spare has weight 0, so it is never drawn when quests are first given out.
        assertTrue(menu.contains("Miner") && menu.contains("Hunter") && !menu.contains("Spare"), menu);
    }

    @Test
    void claimByIdThenAllPaysXpAndRewards() {
        StandInPlayer ben = join("Ben");
        verb("break", "Ben", "stone");
        verb("break", "Ben", "stone");
        verb("kill", "Ben", "zombie");
        List<String> claimed = type(ben, "quests claim miner");
        assertTrue(claimed.contains("Claimed Miner.") && claimed.contains("Claimed miner."), claimed::toString);
        // Only miner is claimed here, so the pass holds its 150 xp and its 5 coins.
        assertEquals(150, fx.core().passes().of(ben.getUniqueId()).xp());
        assertEquals(5, fx.core().wallet().balance(ben.getUniqueId()));
        assertEquals(List.of("You already claimed that quest."), type(ben, "quests claim miner"));

        // Claim with no id takes every finished quest; only hunter is left, so xp goes from 150 to
        // 200.
        assertTrue(type(ben, "quests claim").contains("You claimed 1 quests."));
        assertEquals(200, fx.core().passes().of(ben.getUniqueId()).xp());
        assertEquals(List.of("No quests to claim."), type(ben, "quests claim"));
    }

    @Test
    void rerollTakesItsCoinPrice() {
        StandInPlayer cal = join("Cal");
        // A new player has no coins, which is below the 50-coin price.
        assertEquals(List.of("You cannot afford a reroll."), type(cal, "quests reroll hunter"));
        fx.core().wallet().add(cal.getUniqueId(), 60, "test");
        assertEquals(List.of("You do not have that quest."), type(cal, "quests reroll spare"));
        // Spare is the only quest not drawn, so the reroll always lands on it; 60 - 50 leaves 10
        // coins.
        assertEquals(List.of("Hunter became Spare. Rerolls left: 0"), type(cal, "quests reroll hunter"));
        assertEquals(10, fx.core().wallet().balance(cal.getUniqueId()));
        // The new quest takes the place of the rerolled one in the list.
        assertEquals(List.of("miner", "spare"), fx.core().quests().active(cal).stream().map(Quest::id).toList());
        // With 10 coins the price is not covered either, yet the used-up reroll count is what gets
        // reported.
        assertEquals(List.of("No rerolls left in this cycle."), type(cal, "quests reroll miner"));
    }

    @Test
    void anExtraRerollIsSpentOnce() {
        StandInPlayer eli = join("Eli");
        fx.core().wallet().add(eli.getUniqueId(), 100, "test");
        // One extra reroll on top of the pool's one; 100 coins pay for both 50-coin rerolls.
        fx.core().quests().grantRerolls(eli.getUniqueId(), 1);
        assertEquals(List.of("Hunter became Spare. Rerolls left: 1"), type(eli, "quests reroll hunter"));
        // Hunter is now the only undrawn quest, so the second reroll brings it back.
        assertEquals(List.of("Spare became Hunter. Rerolls left: 0"), type(eli, "quests reroll spare"));
        fx.core().quests().resetCycle("daily"); // a new draw: the pool's one reroll, the credit is gone
        assertEquals(1, fx.core().quests().rerollsLeft(eli, fx.core().quests().pool("daily")));
    }

    @Test
    void harmlessMistakesAreAnswered() {
        StandInPlayer dee = join("Dee");
        assertEquals(List.of("You do not have that quest."), type(dee, "quests claim nosuch"));
        // Miner is held but has no progress yet.
        assertEquals(List.of("That quest is not done yet."), type(dee, "quests claim miner"));
        assertEquals(List.of("Usage: /quests reroll <id>"), type(dee, "quests reroll"));
        assertEquals(List.of("You do not have that quest."), type(dee, "quests reroll nosuch"));
        assertEquals(List.of("Unknown action foo. Try /bp help"), type(dee, "quests foo"));
    }
}
