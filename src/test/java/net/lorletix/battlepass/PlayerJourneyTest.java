package net.lorletix.battlepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.battlepass.core.storage.Database;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.gui.ChoiceMenu;
import net.lorletix.battlepass.reward.Reward;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameplayVerbs;
import standin.server.StandInPlayer;

/** Joining and quitting, the reward choice menu, boosters and a community challenge, as players live them. */
class PlayerJourneyTest {

    /**
     * The pool holds one quest and hands out one, so joining must draw "miner".
     */
    private static final String DAILY = """
            pool: {id: daily, size: 1}
            quests:
              miner: {display: Miner, objectives: ["BLOCK_BREAK stone 5"], xp: 50}
            """;

    /**
     * A goal of 3 means the third zombie kill wins. Because auto-start is off, the test starts the
     * challenge itself.
     */
    private static final String CHALLENGES = """
            challenges:
              siege:
                display: Siege
                objective: {type: MOB_KILL, target: zombie}
                goal: 3
                auto-start: false
                xp-per-contribution: 10
                rewards:
                  min-contribution: 1
                  participant: ["coins: 50"]
                  top: {1: ["item: DIAMOND 2"]}
                  everyone: ["xp: 5"]
            """;

    @TempDir
    Path dir;

    private static void verb(ServicesFixture fx, String line) {
        String[] words = line.split(" ");
        // The first word is the verb and the rest are its arguments: "break Dan stone" runs break
        // with [Dan, stone].
        GameplayVerbs.run(words[0], Arrays.copyOfRange(words, 1, words.length));
        // Settles after each verb so its effects have landed before the next assertion.
        fx.server().settle();
    }

    private static long count(StandInPlayer player, Material type) {
        // Empty slots are null. Amounts are summed across every stack of the type.
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == type).mapToLong(item -> item.getAmount()).sum();
    }

    @Test
    void joiningDrawsQuestsPaysTheStreakAndSummarises_andASecondStartFindsWhatQuittingSaved() throws Exception {
        // Name and text pairs. The appended keys rely on SEASON ending in a newline and on their
        // two-space indent to stay under "season:".
        String[] files = {"seasons/season-1.yml", ServicesFixture.SEASON + "  quest-pools: [daily]\n"
                + "  join-rewards: [\"item: BREAD 2\"]\n", "quests/daily.yml", DAILY};
        // start() only creates seasons/, so the quests folder must exist before daily.yml is
        // written into it.
        java.nio.file.Files.createDirectories(dir.resolve("plugins/ShadowBattlePass/quests"));
        ServicesFixture fx = ServicesFixture.start(dir, files);
        UUID dan = fx.server().getOfflinePlayer("Dan").getUniqueId();
        try {
            // a streak of 3 up to yesterday: today is day 4, paid by the day-2 reward (the nearest below)
            fx.config("streaks.rewards.2", List.of("coins: 25"));
            Database db = fx.core().database();
            String yesterday = LocalDate.parse(TimeUtil.dayKey(fx.core().settings().zone(),
                    fx.core().settings().resetTime())).minusDays(1).toString();
            // A streak of 3 whose last day is yesterday continues today, making day 4.
            db.update("INSERT INTO " + db.tStreaks + " (uuid, kind, days, best_days, last_key, total_days)"
                    + " VALUES (?,?,?,?,?,?)", dan.toString(), "login", 3, 3, yesterday, 3);

            StandInPlayer player = fx.server().join("Dan");
            fx.server().tick(40);
            List<String> lines = player.drain();
            assertTrue(lines.contains("Streak reward for day 4!"), lines::toString);
            assertTrue(lines.contains("Rewards waiting: 0, quests to claim: 0. /bp"), lines::toString);
            assertEquals(List.of("miner"), fx.core().quests().active(player).stream().map(q -> q.id()).toList());
            assertEquals(25, fx.core().wallet().balance(dan));
            assertEquals(2, count(player, Material.BREAD)); // the season's join-rewards

            // 120 XP against flat 100-XP tiers gives tier 1, which is checked after the restart.
            fx.core().passes().addXp(dan, 120, "test");
            // One stone out of the five needed. It should still read 1 after the restart.
            verb(fx, "break Dan stone");
            fx.server().quit("Dan");
        } finally {
            fx.server().stop();
        }

        // The same dir, so this second start reads what the first one wrote on quit.
        fx = ServicesFixture.start(dir, files);
        try {
            StandInPlayer player = fx.server().join("Dan");
            fx.server().tick(40);
            // Still the same day key, so the streak is not paid a second time.
            assertTrue(player.drain().stream().noneMatch(line -> line.startsWith("Streak")));
            assertEquals(0, count(player, Material.BREAD)); // join-rewards come once a season
            assertEquals(4, fx.core().streaks().current(dan, "login"));
            assertEquals(120, fx.core().passes().of(dan).xp());
            assertEquals(1, fx.core().passes().of(dan).tier());
            assertEquals(25, fx.core().wallet().balance(dan));
            assertEquals(1, fx.core().quests().progressOf(player, fx.core().quests().quest("miner")).counter(0));
        } finally {
            fx.server().stop();
        }
    }

    @Test
    void xpEarnedWhileTheJoinLoadIsUnderWayIsKept() throws Exception {
        ServicesFixture fx = ServicesFixture.start(dir);
        UUID dan = fx.server().getOfflinePlayer("Dan").getUniqueId();
        try {
            Thread joinLoad = new Thread(() -> fx.core().passes().of(dan));
            // The callback holds the database, so the other thread's load blocks on it. The spin
            // waits until that thread is BLOCKED before the XP is added.
            fx.core().database().query("SELECT 1", row -> {
                joinLoad.start(); // its load waits here for the database
                while (joinLoad.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
                fx.core().passes().addXp(dan, 50, "test");
                return null;
            });
            joinLoad.join();
            // If the load had stored the row it read, which has 0 XP, over the XP added meanwhile,
            // this would read 0.
            assertEquals(50, fx.core().passes().of(dan).xp());
        } finally {
            fx.server().stop();
        }
    }

    @Test
    void aChoiceRewardWaitsForThePickAndBoostersMultiplyTheXp() throws Exception {
        ServicesFixture fx = ServicesFixture.start(dir);
        try {
            StandInPlayer eve = fx.server().join("Eve");
            fx.server().tick(40);
            UUID id = eve.getUniqueId();
            Reward choice = Reward.parse(fx.core(), Map.of("type", "CHOICE", "display", "Pick one",
                    "options", List.of("coins: 100", "item: DIAMOND 2")), "test");
            fx.core().rewards().grant(eve, List.of(choice), "test");
            fx.server().tick(2);
            assertInstanceOf(ChoiceMenu.class, eve.getOpenInventory().getTopInventory().getHolder());
            fx.server().close(eve);
            fx.server().tick(10); // no way out without a pick: it opens again
            String menu = fx.server().describeOpenMenu(eve);
            assertTrue(menu.startsWith("[menu] Pick one") && menu.contains("100 coins"), menu);
            // Slot 11 must be the diamond option: two diamonds arrive and no coins do.
            fx.server().click(eve, 11, ClickType.LEFT);
            fx.server().tick(5);
            assertEquals(2, count(eve, Material.DIAMOND));
            assertEquals(0, fx.core().wallet().balance(id));

            // 10 XP a block; a personal x2, then a global x1.5 that does not stack (best wins)
            fx.config("earning.xp-sources.BLOCK_BREAK", 10);
            verb(fx, "break Eve stone");
            assertEquals(10, fx.core().passes().of(id).xp());
            fx.core().boosters().give(id, 2.0, 3_600_000L, "test");
            verb(fx, "break Eve stone");
            fx.core().boosters().giveGlobal(1.5, 3_600_000L, "test");
            verb(fx, "break Eve stone");
            // 10, then 10 × 2, then 10 × 2 again, which makes 50. The global 1.5 loses to the
            // personal 2 because boosters do not stack.
            assertEquals(50, fx.core().passes().of(id).xp());
        } finally {
            fx.server().stop();
        }
    }

    @Test
    void aChallengeFedByKillsPaysOnlineAndOfflinePlayersWhenWon() throws Exception {
        ServicesFixture fx = ServicesFixture.start(dir, "challenges.yml", CHALLENGES);
        try {
            StandInPlayer fay = fx.server().join("Fay");
            StandInPlayer gus = fx.server().join("Gus");
            fx.server().tick(40);
            UUID gusId = gus.getUniqueId();
            assertTrue(fx.core().challenges().start("siege"));
            verb(fx, "kill Gus zombie");
            verb(fx, "kill Gus zombie");
            // The reload happens while the two kills are unwritten. They must still count, so that
            // Fay's single kill makes 3.
            fx.core().challenges().load(); // what /bpa reload does: the two kills are not written yet
            fx.server().quit("Gus");
            fay.drain();
            verb(fx, "kill Fay zombie");

            assertTrue(fay.drain().contains("Community challenge Siege completed! Rewards are on their way."));
            assertTrue(fx.core().challenges().running().isEmpty());
            // Fay (second): participant coins, her contribution's XP and everyone's XP; no diamonds
            assertEquals(50, fx.core().wallet().balance(fay.getUniqueId()));
            // 15 = 10 for her one contribution + 5 paid to everyone.
            assertEquals(15, fx.core().passes().of(fay.getUniqueId()).xp());
            assertEquals(0, count(fay, Material.DIAMOND));
            // Gus (first, offline): the coins at once, the diamonds in the mailbox until he joins
            assertEquals(50, fx.core().wallet().balance(gusId));
            // The one pending entry is the diamonds, which cannot reach an offline inventory.
            assertEquals(1, fx.core().mailbox().pendingCount(gusId));
            gus = fx.server().join("Gus");
            fx.server().tick(40);
            assertTrue(gus.drain().contains("You collected 1 rewards from your mailbox."));
            assertEquals(2, count(gus, Material.DIAMOND));
            assertEquals(0, fx.core().mailbox().pendingCount(gusId));
        } finally {
            fx.server().stop();
        }
    }
}
