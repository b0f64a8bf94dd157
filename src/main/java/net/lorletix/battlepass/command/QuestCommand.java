/*
 * Handles the quests command: no argument opens the quest menu on the player's entity task, while
 * list, claim and reroll call the quest service directly and reply through the command context.
 * The list path makes sure quests are assigned, then prints each active quest with its state,
 * percentage and bar, followed by one line per objective. Claim and reroll outcomes come back as
 * enums whose constant names, lowercased with hyphens, become message key suffixes. Tab completion
 * offers the three actions and then the player's active quest ids.
 */
package net.lorletix.battlepass.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.command.CommandCtx;
import net.lorletix.battlepass.core.command.ShadowCommand;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.gui.QuestMenu;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.quest.QuestProgress;
import net.lorletix.battlepass.quest.QuestService;

import org.bukkit.entity.Player;

/** Quest commands: {@code /quests}, {@code /quests claim}, {@code /quests reroll}. */
public final class QuestCommand extends ShadowCommand {

    /**
     * playerOnly is set, and run fetches ctx.player() before it even looks at the action.
     */
    public QuestCommand(BattlePassCore core) {
        super(core, "quests");
        aliases("bpq", "bpquests");
        permission("shadowbattlepass.use");
        description("Battle pass quests");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        String action = ctx.lower(0, "");
        switch (action) {
            case "" -> core.scheduler().entity(player, () -> new QuestMenu(core, player).open());
            case "list" -> list(ctx, player);
            case "claim" -> claim(ctx, player);
            case "reroll" -> reroll(ctx, player);
            default -> ctx.msg("command.unknown-action", "action", action);
        }
    }

    private void list(CommandCtx ctx, Player player) {
        // ensureAssigned runs before active is read, so the listing includes any quests it
        // assigns.
        core.quests().ensureAssigned(player);
        List<Quest> quests = core.quests().active(player);
        if (quests.isEmpty()) {
            ctx.msg("quest.empty.message");
            return;
        }
        ctx.msg("quest.list-header", "count", String.valueOf(quests.size()));
        for (Quest quest : quests) {
            QuestProgress progress = core.quests().progressOf(player, quest);
            // A claimed record shows as claimed, else a completed one as ready, else active; a
            // missing record counts as active with zero progress. The state picks the key
            // quest.list-line.<state>.
            String state = progress == null ? "active" : progress.claimed() ? "claimed"
                    : progress.completed() ? "ready" : "active";
            // The percent is the ratio times 100 truncated toward zero, so a ratio of 0.666 shows
            // 66.
            ctx.msg("quest.list-line." + state,
                    "quest", core.messages().plain(core.messages().parse(quest.display())),
                    "id", quest.id(),
                    "percent", String.valueOf((int) ((progress == null ? 0.0 : progress.ratio(quest)) * 100)),
                    "bar", NumberUtil.bar(progress == null ? 0.0 : progress.ratio(quest),
                            core.settings().barLength(), core.settings().barFull(), core.settings().barEmpty()));
            for (Objective objective : quest.objectives()) {
                // Counters are capped at the goal, so a counter of 15 on a goal of 10 prints 10 of
                // 10. Objectives with no names show * as their target.
                long current = progress == null ? 0 : Math.min(progress.counter(objective.index()), objective.goal());
                ctx.msg("quest.list-objective",
                        "type", objective.type().name().toLowerCase(Locale.ROOT).replace('_', ' '),
                        "target", objective.names().isEmpty() ? "*" : objective.targetText(),
                        "current", NumberUtil.format(current, ctx.locale()),
                        "goal", NumberUtil.format(objective.goal(), ctx.locale()));
            }
        }
    }

    private void claim(CommandCtx ctx, Player player) {
        String id = ctx.str(1);
        if (id == null) {
            // Without a quest id, every claimable quest is claimed at once and the returned count
            // picks the reply key.
            int claimed = core.quests().claimAll(player);
            ctx.msg(claimed > 0 ? "quest.claimed-many" : "quest.nothing-to-claim", "count", String.valueOf(claimed));
            return;
        }
        QuestService.ClaimResult result = core.quests().claim(player, id);
        if (result == QuestService.ClaimResult.OK) {
            ctx.msg("quest.claimed", "quest", id);
        } else {
            // A failure constant named SOME_REASON maps to quest.claim-failed.some-reason.
            ctx.msg("quest.claim-failed." + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
    }

    private void reroll(CommandCtx ctx, Player player) {
        String id = ctx.str(1);
        if (id == null) {
            // Reroll has no bulk form, so a missing id fails with the usage message; a successful
            // reroll sends nothing from here.
            throw ctx.fail("quest.reroll-usage");
        }
        QuestService.RerollResult result = core.quests().reroll(player, id);
        if (result != QuestService.RerollResult.OK) {
            ctx.msg("quest.reroll-failed." + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) return List.of("list", "claim", "reroll");
        if (index == 1 && ctx.isPlayer()) {
            List<String> ids = new ArrayList<>();
            // For any second argument the sender's active quest ids are offered, whichever action
            // was typed, list included.
            for (Quest quest : core.quests().active(ctx.player())) ids.add(quest.id());
            return ids;
        }
        return List.of();
    }
}
