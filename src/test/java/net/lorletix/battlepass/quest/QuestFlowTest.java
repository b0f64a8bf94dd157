package net.lorletix.battlepass.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.lorletix.battlepass.ServicesFixture;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameplayVerbs;
import standin.server.StandInPlayer;

/** Quests fed by gameplay to completion, claimed for pass XP with the tier-up notifications, and a chain's next step. */
class QuestFlowTest {

    /**
     * The progress bar has 20 cells: 2/8 fills 5 of them. miner pays 150 XP.
     */
    private static final String DAILY = """
            pool: {id: daily}
            quests:
              miner: {display: Miner, objectives: ["BLOCK_BREAK stone 8"], xp: 150}
              hunter: {display: Hunter, objectives: ["MOB_KILL zombie 2"], xp: 50}
              walker: {display: Walker, objectives: ["DISTANCE_WALK 10"], xp: 50}
            """;
    /**
     * step-2 is hidden and needs step-1, which unlocks it once done.
     */
    private static final String CHAINS = """
            pool: {id: chains, period: SEASONAL, sequential: true}
            quests:
              step-1: {display: Step 1, objectives: ["ITEM_CRAFT bread 1"], xp: 10, unlocks: [step-2]}
              step-2: {display: Step 2, objectives: ["ITEM_FISH 1"], hidden: true, requires: [step-1]}
            """;
    /** Two are drawn: "swap" weighs nothing, so it only comes by reroll; "next" follows "lead". */
    private static final String BRANCH = """
            pool: {id: branch, size: 2, rerolls: {amount: 1}}
            quests:
              lead: {display: Lead, objectives: ["MOB_KILL skeleton 1"], unlocks: [next]}
              side: {display: Side, objectives: ["JUMP 5"]}
              swap: {display: Swap, objectives: ["JUMP 6"], weight: 0}
              next: {display: Next, objectives: ["JUMP 7"], hidden: true, requires: [lead]}
            """;

    @TempDir
    static Path dir;
    static ServicesFixture fx;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins/ShadowBattlePass/quests"));
        // The season's pool list must name all three pool files.
        fx = ServicesFixture.start(dir, "seasons/season-1.yml",
                ServicesFixture.SEASON + "  quest-pools: [daily, chains, branch]\n",
                "quests/daily.yml", DAILY, "quests/chains.yml", CHAINS, "quests/branch.yml", BRANCH);
        fx.config("notifications.xp.every", "0s"); // every XP gain shows its action bar and boss bar
    }

    @AfterAll
    static void stop() {
        fx.server().stop();
    }

    /**
     * The 40 ticks let the quest draw happen after joining. The drain then drops the join
     * messages.
     */
    private static StandInPlayer join(String name) {
        StandInPlayer player = fx.server().join(name);
        fx.server().tick(40);
        player.drain();
        return player;
    }

    private static void verb(String... words) {
        GameplayVerbs.run(words[0], Arrays.copyOfRange(words, 1, words.length));
        fx.server().settle();
    }

    private static QuestProgress progress(StandInPlayer player, String quest) {
        return fx.core().quests().progressOf(player, fx.core().quests().quest(quest));
    }

    @Test
    void gameplayCompletesQuestsAndClaimingLevelsThePass() {
        StandInPlayer eve = join("Eve");
        for (int i = 0; i < 8; i++) verb("break", "Eve", "stone");
        // A progress line appears every second break, 2/8, 4/8 and 6/8. The eighth break shows the
        // completion title instead of a bar.
        assertEquals(List.of(
                "Miner " + "█".repeat(5) + "░".repeat(15) + " 2/8",
                "Miner " + "█".repeat(10) + "░".repeat(10) + " 4/8",
                "Miner " + "█".repeat(15) + "░".repeat(5) + " 6/8",
                "[title] Quest done | Miner",
                "Quest Miner done! Claim it for 150 XP.",
                "[sound] ENTITY_EXPERIENCE_ORB_PICKUP"), eve.drain());

        verb("kill", "Eve", "zombie");
        verb("kill", "Eve", "zombie");
        verb("walk", "Eve", "12");
        fx.server().tick(100); // the statistics tick reports the walk
        assertTrue(progress(eve, "hunter").completed() && progress(eve, "walker").completed());
        eve.drain();

        // 150 XP crosses tier 1 at 100 and leaves 50 of the next 100, hence 50%.
        fx.server().dispatch(eve, "quests claim miner");
        List<String> seen = eve.drain();
        assertTrue(seen.containsAll(List.of(
                "[title] Tier I | You reached tier 1/3",
                "Tier up! You are at tier 1/3. Rewards waiting: 1.",
                "[sound] ENTITY_PLAYER_LEVELUP",
                "[bossbar] Tier 1 - 50/100 XP (50%)")), seen::toString);
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("[actionbar] +150 XP")), seen::toString);

        // Claims all the rest: hunter and walker add 50 each, reaching tier 2.
        fx.server().dispatch(eve, "quests claim");
        assertEquals(2, fx.core().passes().of(eve.getUniqueId()).tier());
        assertTrue(eve.drain().contains("Tier up! You are at tier 2/3. Rewards waiting: 2."));
    }

    @Test
    void aChainStepBringsTheNextAndKeepsProgress() {
        StandInPlayer cid = join("Cid");
        verb("break", "Cid", "stone");
        // The stone break also feeds miner from the daily pool, which the counter check below
        // relies on.
        verb("craft", "Cid", "bread");
        assertTrue(progress(cid, "step-1").completed());
        // The 20 ticks let the next chain step be added and announced.
        fx.server().tick(20);
        assertTrue(cid.drain().contains("New chains quests: 1. /quests"));
        List<String> active = fx.core().quests().active(cid).stream().map(Quest::id).toList();
        assertTrue(active.contains("step-2") && active.contains("step-1"), active::toString); // done, not claimed: stays
        assertEquals(1, progress(cid, "miner").counter(0));
        // Only step-1 is done, since miner stands at 1/8, so one quest is claimed.
        assertEquals(1, fx.core().quests().claimAll(cid));
    }

    @Test
    void aChainStepInADrawnPoolKeepsItsQuestsAndRerolls() {
        StandInPlayer gil = join("Gil");
        // The pool's single reroll swaps side out. swap has weight 0, so it can only arrive this
        // way.
        assertEquals(QuestService.RerollResult.OK, fx.core().quests().reroll(gil, "side"));
        verb("kill", "Gil", "skeleton");
        fx.server().tick(20);
        // Completing lead leaves the drawn pair as it is, and the spent reroll is not given back.
        assertEquals(List.of("lead", "swap"), fx.core().quests().active(gil, "branch").stream().map(Quest::id).toList());
        assertEquals(0, fx.core().quests().rerollsLeft(gil, fx.core().quests().pool("branch")));
    }

    @Test
    void progressOutlivesAReload() {
        StandInPlayer fay = join("Fay");
        verb("break", "Fay", "stone");
        fx.core().quests().load(); // what /bpa reload does to the quests
        assertEquals(1, progress(fay, "miner").counter(0));
        verb("break", "Fay", "stone");
        fx.core().quests().resetCycle("daily"); // what /bpa quest cycle daily does
        // The counter reads 2 after the reload and the cycle reset, so neither dropped the
        // progress.
        assertEquals(2, progress(fay, "miner").counter(0));
    }

    @Test
    void anObjectiveWithoutTargetsShowsInTheMenuWhenTheLanguageLacksTheAnyTargetKey() throws Exception {
        Path lang = dir.resolve("plugins/ShadowBattlePass/lang/en_US.yml");
        String bundled = Files.readString(lang);
        // Removing the any-target key forces the fallback, shown as "*".
        Files.writeString(lang, bundled.replace("  any-target: \"any\"\n", ""));
        fx.core().messages().load();
        StandInPlayer gus = join("Gus");
        verb("craft", "Gus", "bread"); // step-1 done: step-2 ("ITEM_FISH 1", no target) opens
        fx.server().tick(20);
        fx.server().dispatch(gus, "quests");
        // Slot 1 of the quests menu opens the chains tab.
        fx.server().click(gus, 1, ClickType.LEFT); // the chains tab
        fx.server().tick(2);
        String menu = fx.server().describeOpenMenu(gus);
        // The file and messages are restored before the assertion, so a failure cannot leave the
        // shared language file edited.
        Files.writeString(lang, bundled);
        fx.core().messages().load();
        assertTrue(menu.contains("Fish (*)"), menu);
    }
}
