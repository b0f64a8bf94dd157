/*
 * Grants battle-pass rewards to players and turns reward lists into menu lore, icons and
 * inventory-space checks. load() must run first: it fills the library of named bundles from
 * rewards.yml, which childrenOf() consults when a BUNDLE entry names a pack instead of listing
 * children inline. grant() walks a list for an online player, applying each entry through
 * applyOne() and collecting item stacks that deliver() then hands out, mails or drops. A CHOICE
 * entry pauses that walk, opens a menu, and continues the rest of the list from the menu's
 * callback. grantOffline() covers players who are not online, writing to storage services and
 * mailing items.
 */
package net.lorletix.battlepass.reward;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.core.util.Ids;
import net.lorletix.battlepass.core.util.Items;
import net.lorletix.battlepass.gui.ChoiceMenu;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Grants {@link Reward}s to players and builds their informational (lore) text. */
public final class RewardService {

    /**
     * Outcome of one grant() call: granted is false only for the empty Result.nothing(), mailed
     * counts the leftover stacks that did not fit the inventory (mailed or dropped), and summary
     * holds one display line per reward applied.
     */
    public record Result(boolean granted, int mailed, List<Component> summary) {
        public static Result nothing() { return new Result(false, 0, List.of()); }
    }

    /**
     * Shared plugin core, the source of every service this class calls: configs, economy, wallet,
     * passes, mailbox, messages, schedulers and the rest.
     */
    private final BattlePassCore core;
    /** Reward reusables parsed once from rewards.yml's {@code bundles:} section. */
    private final Map<String, List<Reward>> library = new LinkedHashMap<>();

    /**
     * The library stays empty until load() runs, so bundle() returns an empty list for every id
     * before then.
     */
    public RewardService(BattlePassCore core) { this.core = core; }

    // ---- loading ----------------------------------------------------------

    public void load() {
        // Clearing first means a reload drops bundles that were removed from the file.
        library.clear();
        ConfigFile file = core.configs().get("rewards.yml");
        // A missing file or a missing bundles: section leaves the library empty rather than
        // failing.
        if (file == null) return;
        ConfigurationSection bundles = file.section("bundles");
        if (bundles == null) return;
        for (String id : bundles.getKeys(false)) {
            List<Reward> rewards = Reward.parseList(core, bundles.getList(id),
                    "rewards.yml -> " + id);
            // Bundles that parse to no entries are not stored, so bundle() reports them as unknown
            // and childrenOf() warns about them. The LinkedHashMap keeps file order, which is the
            // order the warning lists known packs in.
            if (!rewards.isEmpty()) library.put(id, rewards);
        }
    }

    /** A named reward bundle, or an empty list when unknown. */
    public List<Reward> bundle(String id) {
        List<Reward> found = library.get(id);
        // Unknown ids give an immutable empty list, so callers can iterate the result without a
        // null check.
        return found == null ? List.of() : found;
    }

    /** Every bundle id defined in rewards.yml. */
    public Set<String> bundleIds() { return library.keySet(); }

    // ---- granting ---------------------------------------------------------

    /** Grants every reward in {@code rewards} to the player. */
    public Result grant(Player player, List<Reward> rewards, String source) {
        // Same as the four-argument form with no follow-up callback.
        return grant(player, rewards, source, null);
    }

    /**
     * Grants {@code rewards} to the player. When a {@link RewardType#CHOICE} pack
     * is met, the grant PAUSES and opens a picker; {@code after} runs once the
     * whole list has been handed out — chosen pack included.
     */
    public Result grant(Player player, List<Reward> rewards, String source, Runnable after) {
        // The callback still runs on empty or null input, so a caller that chains work after the
        // grant is never left waiting.
        if (player == null || rewards == null || rewards.isEmpty()) {
            if (after != null) after.run();
            return Result.nothing();
        }
        List<ItemStack> items = new ArrayList<>();
        List<Component> summary = new ArrayList<>();
        for (int i = 0; i < rewards.size(); i++) {
            Reward reward = rewards.get(i);
            // Conditions are checked against the player's current location; an entry that fails is
            // skipped without a summary line or history row.
            if (!Conditions.all(core, reward.conditions(), player, player.getLocation())) continue;

            if (reward.type() == RewardType.CHOICE && !reward.children().isEmpty()) {
                // Items gathered so far are handed out before the menu opens. deliver() also
                // clears the list, so nothing is given twice when the walk resumes.
                int mailed = deliver(player, items, source);
                // Copied because subList is only a view of the caller's list; the copy outlives
                // this call and is used later inside the callback.
                List<Reward> remaining = new ArrayList<>(rewards.subList(i + 1, rewards.size()));
                // The picked option is granted as its own list, then the rest resumes with the
                // original after. If another CHOICE follows, this repeats and opens the next menu,
                // so each choice is made in list order.
                openChoice(player, reward, source, picked -> {
                    grant(player, List.of(picked), source);
                    grant(player, remaining, source, after);
                });
                // The summary and mailed count cover only the entries before the choice. Results
                // of the resumed grants are not returned to this caller.
                return new Result(true, mailed, summary);
            }
            applyOne(player, reward, source, items, summary);
        }
        // Only reached when no CHOICE paused the walk, so after runs here exactly once in that
        // case.
        int mailed = deliver(player, items, source);
        if (after != null) after.run();
        return new Result(true, mailed, summary);
    }

    /**
     * Grants while the player may be offline.
     *
     * <p>Wallet, pass and permission grants go straight into storage, so they never
     * depend on the player object. Items cannot go to a player who is not there —
     * those are mailed instead.
     */
    public void grantOffline(UUID player, List<Reward> rewards, String source) {
        // Null or empty input does nothing and returns nothing, unlike grant(), which returns a
        // Result.
        if (player == null || rewards == null || rewards.isEmpty()) return;

        // An online player gets the full treatment — items, choices and all.
        Player online = Bukkit.getPlayer(player);
        // An online player goes through grant(), so conditions, choices and item delivery behave
        // the same as a normal grant.
        if (online != null) {
            grant(online, rewards, source);
            return;
        }

        List<ItemStack> items = new ArrayList<>();
        for (Reward reward : rewards) {
            switch (reward.type()) {
                // Offline items are built with a null player and no placeholder pairs, unlike
                // applyOne(), which passes the player's name and the source. They are collected
                // and mailed at the end whether or not the mailbox setting is on.
                case ITEM -> { if (reward.item() != null) items.add(reward.item().build(core, null)); }
                case MONEY -> core.economy().deposit(player, reward.amount(), reward.text(), source);
                case COINS -> core.wallet().add(player, reward.amountLong(), source);
                case TOKEN -> core.economy().giveTokens(player, reward.text(), reward.amount());
                case XP -> core.passes().addXp(player, reward.amountLong(), source);
                // The amount is a double and the cast truncates, so 2.9 tiers becomes 2.
                case TIER -> core.passes().addTiers(player, (int) reward.amount(), source);
                case REROLL -> core.quests().grantRerolls(player, (int) reward.amount());
                case PERMISSION -> core.permissions().grant(
                        player, reward.text(), reward.durationMillis());
                case BOOSTER -> core.boosters().give(
                        player, reward.amount(), reward.durationMillis(), source);
                // Bundle and random entries recurse on their children, which record their own
                // history rows. The parent then records one more row after them.
                case BUNDLE -> grantOffline(player, childrenOf(reward), source);
                case RANDOM -> grantOffline(player, roll(reward), source);
                // Every type not listed here, including CHOICE, COMMAND, VANILLA_XP and CRATE_KEY,
                // gives nothing offline. The continue also skips the history row below.
                default -> { continue; } // nothing given offline, nothing to record
            }
            if (reward.type() != RewardType.COINS) core.history().record(player, reward.type().name(), source, reward.amountLong());
        }
        if (!items.isEmpty()) core.mailbox().store(player, items, source);
    }

    /** Applies a single reward, recursing into bundles/randoms/choices' chosen entry. */
    private void applyOne(Player player, Reward reward, String source,
                          List<ItemStack> items, List<Component> summary) {
        // Storage services are addressed by UUID; only the Bukkit-side types (items, vanilla XP,
        // commands, messages, effects) use the Player itself.
        UUID uuid = player.getUniqueId();
        switch (reward.type()) {
            case ITEM -> {
                if (reward.item() == null) break;
                // Placeholder pairs are passed as alternating key and value strings;
                // String.valueOf turns a null source into the text "null" instead of failing.
                ItemStack stack = reward.item().build(core, player,
                        "player", player.getName(), "source", String.valueOf(source));
                items.add(stack);
                summary.add(describe(player, reward));
            }
            case MONEY -> {
                core.economy().deposit(uuid, reward.amount(), reward.text(), source);
                summary.add(describe(player, reward));
            }
            case COINS -> {
                core.wallet().add(uuid, reward.amountLong(), source);
                summary.add(describe(player, reward));
            }
            case TOKEN -> {
                // Only list tokens the economy actually delivered; report the rest.
                if (core.economy().giveTokens(uuid, reward.text(), reward.amount())) {
                    summary.add(describe(player, reward));
                } else {
                    core.logger().warning("[reward] token '" + reward.text()
                            + "' not delivered to " + player.getName()
                            + ": the economy has tokens switched off.");
                }
            }
            case XP -> {
                core.passes().addXp(uuid, reward.amountLong(), source);
                summary.add(describe(player, reward));
            }
            case TIER -> {
                core.passes().addTiers(uuid, (int) reward.amount(), source);
                summary.add(describe(player, reward));
            }
            case REROLL -> {
                core.quests().grantRerolls(uuid, (int) reward.amount());
                summary.add(describe(player, reward));
            }
            case PERMISSION -> {
                core.permissions().grant(uuid, reward.text(), reward.durationMillis());
                summary.add(describe(player, reward));
            }
            case BOOSTER -> {
                core.boosters().give(uuid, reward.amount(), reward.durationMillis(), source);
                summary.add(describe(player, reward));
            }
            case BUNDLE -> {
                // Children are applied into the same items and summary lists, so a bundle's items
                // arrive in one delivery with the rest of the list.
                for (Reward child : childrenOf(reward)) applyOne(player, child, source, items, summary);
            }
            case RANDOM -> {
                // A fresh roll is made on every grant, so two grants of the same RANDOM entry can
                // give different children.
                for (Reward chosen : roll(reward)) applyOne(player, chosen, source, items, summary);
            }
            case VANILLA_XP -> {
                // Only the exact word "levels", in any case, selects levels; any other text,
                // including null, gives raw XP points.
                if ("levels".equalsIgnoreCase(reward.text())) player.giveExpLevels((int) reward.amount());
                else player.giveExp((int) reward.amount());
                summary.add(describe(player, reward));
            }
            // Commands, messages, broadcasts, titles, sounds, fireworks and effects add no summary
            // line, but each one still records history below.
            case COMMAND -> runCommands(player, reward.lines());
            case CRATE_KEY -> {
                core.crates().giveKey(player, reward.text(), (int) reward.amount());
                summary.add(describe(player, reward));
            }
            case MESSAGE -> core.messages().sendRaw(player, reward.text(), "player", player.getName());
            case BROADCAST -> {
                // Parsed once with the granted player's name, then the same component goes to
                // every online player.
                Component line = core.messages().parse(reward.text(), "player", player.getName());
                for (Player online : Bukkit.getOnlinePlayers()) online.sendMessage(line);
            }
            case TITLE -> {
                // The limit of 2 splits only at the first pipe: "Hi|there|x" shows "Hi" as the
                // title and "there|x" as the subtitle. A null text shows an empty title.
                String[] parts = reward.text() == null ? new String[0] : reward.text().split("\\|", 2);
                player.showTitle(Title.title(
                        core.messages().parse(parts.length > 0 ? parts[0] : "", "player", player.getName()),
                        core.messages().parse(parts.length > 1 ? parts[1] : "", "player", player.getName())));
            }
            case SOUND -> MessageService.play(player, reward.text());
            case FIREWORK -> firework(player, reward.text());
            case EFFECT -> effect(player, reward.text());
            case CHOICE -> {
                // Fallback (shouldn't normally reach here): grant the first option.
                if (!reward.children().isEmpty()) applyOne(player, reward.children().get(0), source, items, summary);
            }
        }
        // COINS: il portafoglio scrive gia' la stessa riga (WalletService.add)
        if (reward.type() != RewardType.COINS) core.history().record(uuid, reward.type().name(), source, reward.amountLong());
    }

    /** Hands items to the player, overflowing into their mailbox when configured. */
    private int deliver(Player player, List<ItemStack> items, String source) {
        // Any non-empty list is cleared below, which grant() relies on when it delivers early
        // before a choice.
        if (items.isEmpty()) return 0;
        // Items.give returns the stacks that did not fit in the inventory.
        List<ItemStack> leftovers = Items.give(player, items);
        items.clear();
        // When everything fitted, the player gets no mailbox or drop message.
        if (leftovers.isEmpty()) return 0;
        // With the mailbox on, leftovers are stored by UUID and the message counts stacks, not
        // single items.
        if (core.settings().mailboxEnabled()) {
            core.mailbox().store(player.getUniqueId(), leftovers, source);
            core.messages().send(player, "reward.mailbox-stored", "count", String.valueOf(leftovers.size()));
        } else {
            Items.drop(player, leftovers);
            core.messages().send(player, "reward.dropped", "count", String.valueOf(leftovers.size()));
        }
        // The same count is returned whether the leftovers were mailed or dropped at the player's
        // feet.
        return leftovers.size();
    }

    // ---- random / choice --------------------------------------------------

    private List<Reward> roll(Reward reward) {
        // Working on a copy lets picked entries be removed, so one roll never returns the same
        // child twice.
        List<Reward> pool = new ArrayList<>(reward.children());
        List<Reward> picked = new ArrayList<>();
        // The pick count is capped at the pool size: 3 picks from 2 children gives 2. A picks
        // value of zero or less gives an empty result.
        int wanted = Math.min(reward.picks(), pool.size());
        for (int n = 0; n < wanted && !pool.isEmpty(); n++) {
            double total = 0;
            // Negative weights count as zero, here and in the subtraction below.
            for (Reward candidate : pool) total += Math.max(0, candidate.weight());
            // When every weight is zero or negative, one child is drawn uniformly from those still
            // in the pool.
            if (total <= 0) { // all zero weight → uniform
                picked.add(pool.remove(ThreadLocalRandom.current().nextInt(pool.size())));
                continue;
            }
            // Weighted draw: with weights 3 and 1 the total is 4. A roll of 3.5 leaves 0.5 after
            // the first child and -0.5 after the second, so the second is picked. A roll of 2
            // drops to -1 at the first child, which is picked.
            double roll = ThreadLocalRandom.current().nextDouble() * total;
            for (int i = 0; i < pool.size(); i++) {
                roll -= Math.max(0, pool.get(i).weight());
                if (roll <= 0) { picked.add(pool.remove(i)); break; }
            }
        }
        return picked;
    }

    /**
     * The menu opens one tick later on the player's own scheduler rather than inside the current
     * call; onPicked receives whichever child the menu reports.
     */
    private void openChoice(Player player, Reward reward, String source, Consumer<Reward> onPicked) {
        core.scheduler().entityLater(player,
                () -> new ChoiceMenu(core, player, reward, onPicked).open(), 1L);
    }

    // ---- side-effect rewards ----------------------------------------------

    /**
     * Runs console commands / casts player commands.
     *
     * <ul>
     *   <li>{@code [CONSOLE]xxx} / {@code console:xxx} — run as the console.</li>
     *   <li>{@code [PLAYER]xxx} / {@code player:xxx} — cast as the reward owner.</li>
     *   <li>Anything else runs as the console.</li>
     * </ul>
     *
     * <p>The prefix is stripped, as is a leading {@code /}. Commands are dispatched
     * on the global scheduler.
     *
     * <p>Use {@code <player>} / {@code %player%} for the reward owner's name and
     * {@code <uuid>} for their id.
     */
    private void runCommands(Player player, List<String> commands) {
        // A null or empty list dispatches nothing.
        if (commands == null || commands.isEmpty()) return;
        for (String raw : commands) {
            if (raw == null || raw.isBlank()) continue;
            // Trimmed first so the prefix tests and the slash strip below see the command's real
            // first characters.
            String line = raw.trim();

            // Resolve who runs it. Prefix tags are matched case-insensitively.
            boolean asPlayer = false;
            // Prefixes are tested in order, and only the first match is stripped. "[PLAYER]
            // /spawn" becomes "spawn", run by the player.
            if (line.regionMatches(true, 0, "player:", 0, "player:".length())) {
                asPlayer = true;
                line = line.substring("player:".length()).trim();
            } else if (line.regionMatches(true, 0, "[player]", 0, "[player]".length())) {
                asPlayer = true;
                line = line.substring("[player]".length()).trim();
            } else if (line.regionMatches(true, 0, "console:", 0, "console:".length())) {
                line = line.substring("console:".length()).trim();
            } else if (line.regionMatches(true, 0, "[console]", 0, "[console]".length())) {
                line = line.substring("[console]".length()).trim();
            }
            // The slash is stripped after the prefix, so "console:/say hi" also becomes "say hi".
            if (line.startsWith("/")) line = line.substring(1);
            // A line that was only a prefix or a slash is skipped.
            if (line.isEmpty()) continue;

            // The name is made safe before it is spliced into the command line.
            String name = Ids.commandArgument(player.getName());
            // Placeholders run before the name tokens are replaced, and every <player>, %player%
            // and <uuid> occurrence is replaced.
            String resolved = core.placeholders().apply(player, line)
                    .replace("<player>", name)
                    .replace("%player%", name)
                    .replace("<uuid>", player.getUniqueId().toString());
            // A local copy is needed because the lambda below can only capture effectively final
            // variables.
            boolean finalAsPlayer = asPlayer;
            // Each line is dispatched as its own task on the global scheduler. A failing command
            // is reported with its resolved text and does not stop the lines after it.
            core.scheduler().global(() -> {
                try {
                    if (finalAsPlayer) Bukkit.dispatchCommand(player, resolved);
                    else Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
                } catch (Exception e) {
                    core.errors().report(e, "reward command: " + resolved);
                }
            });
        }
    }

    /**
     * The location is captured now, so the firework appears where the player stood at grant time
     * even if they move before the task runs.
     */
    private void firework(Player player, String spec) {
        Location where = player.getLocation();
        if (where.getWorld() == null) return;
        // The spawn runs on the region scheduler for that location. Any failure inside is
        // swallowed, so a bad spec or spawn leaves no firework and no error.
        core.scheduler().region(where, () -> {
            try {
                Firework firework = where.getWorld()
                        .spawn(where, Firework.class);
                FireworkMeta meta = firework.getFireworkMeta();
                meta.setPower(1);
                meta.addEffect(FireworkEffect.builder()
                        .withColor(colorOf(spec)).with(FireworkEffect.Type.BALL_LARGE)
                        .withFlicker().withTrail().build());
                firework.setFireworkMeta(meta);
            } catch (Exception ignored) { }
        });
    }

    /**
     * A null or blank spec gives yellow.
     */
    private static Color colorOf(String spec) {
        if (spec == null || spec.isBlank()) return Color.YELLOW;
        // Hex digits with an optional '#'. Text that is not hex, or a value above 24 bits that
        // Color.fromRGB rejects, also falls back to yellow.
        try { return Color.fromRGB(Integer.parseInt(spec.trim().replace("#", ""), 16)); }
        catch (Exception ignored) { return Color.YELLOW; }
    }

    /** "effect" spec → "speed 60 2" (name, seconds, level). */
    private void effect(Player player, String spec) {
        if (spec == null || spec.isBlank()) return;
        // Splits on runs of whitespace, so extra spaces between the fields do no harm.
        String[] parts = spec.trim().split("\\s+");
        try {
            // The effect name is lowercased and looked up in the minecraft namespace; an unknown
            // name returns null and nothing is applied.
            PotionEffectType type = Registry.EFFECT.get(
                    NamespacedKey.minecraft(parts[0].toLowerCase(Locale.ROOT)));
            if (type == null) return;
            // Missing fields default to 60 seconds at level 1. A field that is not a number
            // throws, and the catch below leaves the player unaffected.
            int seconds = parts.length > 1 ? Integer.parseInt(parts[1]) : 60;
            int level = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
            // Seconds become ticks at 20 per second, and the level becomes a zero-based amplifier:
            // "speed 60 2" gives 1200 ticks at amplifier 1. Level 0 or less clamps to amplifier 0.
            player.addPotionEffect(new PotionEffect(type, seconds * 20,
                    Math.max(0, level - 1)));
        } catch (Exception ignored) { }
    }

    // ---- informational lore -----------------------------------------------

    /** Lore lines summarising a reward list, in the player's language. */
    public List<Component> preview(Player viewer, List<Reward> rewards) {
        // Null input gives an empty, mutable list.
        List<Component> lines = new ArrayList<>();
        if (rewards == null) return lines;
        for (Reward reward : rewards) {
            lines.add(describe(viewer, reward));
            if (reward.type() == RewardType.RANDOM) {
                double total = 0;
                for (Reward child : reward.children()) total += Math.max(0, child.weight());
                for (Reward child : reward.children()) {
                    // Chance is this child's share of the summed weights: weights 1 and 19 give 5
                    // and 95 percent. A zero total shows every child at 0.
                    double chance = total <= 0 ? 0 : 100.0 * child.weight() / total;
                    lines.add(core.messages().render(viewer, "reward.preview.option",
                            "what", core.messages().plain(describe(viewer, child)),
                            "chance", NumberUtil.format(chance, chance < 10 ? 1 : 0,
                                    core.messages().locale(viewer))));
                }
            } else if (reward.type() == RewardType.CHOICE || reward.type() == RewardType.BUNDLE) {
                // Only choices and bundles list their children here. A bundle that names a pack
                // lists the pack's entries, and an unknown pack logs a warning each time it is
                // previewed.
                for (Reward child : childrenOf(reward)) {
                    lines.add(core.messages().render(viewer, "reward.preview.child",
                            "what", core.messages().plain(describe(viewer, child))));
                }
            }
        }
        return lines;
    }

    /** The children of a bundle/choice: inline entries, else a named library pack. */
    private List<Reward> childrenOf(Reward reward) {
        // Inline children take precedence; the named pack is consulted only when there are none.
        if (!reward.children().isEmpty()) return reward.children();
        // Only BUNDLE reads text as a pack name. A CHOICE or RANDOM with no inline children has no
        // children at all.
        if (reward.type() == RewardType.BUNDLE && reward.text() != null) {
            List<Reward> pack = bundle(reward.text());
            if (pack.isEmpty()) {
                // An unknown pack pays out nothing; name it and list the defined packs.
                core.logger().warning("[reward] " + reward.describe() + " references the "
                        + "pack '" + reward.text() + "', which rewards.yml does not define. "
                        + "Known packs: " + String.join(", ", library.keySet()));
            }
            // An unknown pack returns the empty list after the warning, so granting it gives
            // nothing.
            return pack;
        }
        return List.of();
    }

    /** Display name of a single reward line, in the player's language. */
    public Component describe(Player viewer, Reward reward) {
        // A custom display text replaces the generated line for every type. It is parsed without
        // the viewer or any placeholder pairs.
        if (reward.display() != null && !reward.display().isBlank()) {
            return core.messages().parse(reward.display());
        }
        // The viewer's locale is used for number formatting in the cases below.
        Locale language = core.messages().locale(viewer);
        return switch (reward.type()) {
            // A null item still gives a line, showing amount 1 and the name "?".
            case ITEM -> core.messages().render(viewer, "reward.line.item",
                    "amount", String.valueOf(reward.item() == null ? 1 : reward.item().amount()),
                    "item", reward.item() == null ? "?" : itemName(viewer, reward));
            case MONEY -> core.messages().render(viewer, "reward.line.money",
                    "amount", core.economy().format(reward.amount(), reward.text()));
            case COINS -> core.messages().render(viewer, "reward.line.coins",
                    "amount", NumberUtil.format(reward.amountLong(), language));
            case XP -> core.messages().render(viewer, "reward.line.xp",
                    "amount", NumberUtil.format(reward.amountLong(), language));
            case TIER -> core.messages().render(viewer, "reward.line.tier",
                    "amount", String.valueOf((int) reward.amount()));
            case REROLL -> core.messages().render(viewer, "reward.line.reroll",
                    "amount", String.valueOf((int) reward.amount()));
            // String.valueOf shows a null permission as the text "null" instead of failing.
            case PERMISSION -> core.messages().render(viewer, "reward.line.permission",
                    "perm", String.valueOf(reward.text()),
                    "duration", reward.durationMillis() <= 0
                            ? core.messages().rawOrNull(core.messages().localeTagOf(viewer), "common.forever")
                            : TimeUtil.format(Duration.ofMillis(reward.durationMillis()),
                                    core.messages(), core.messages().localeTagOf(viewer)));
            case BOOSTER -> core.messages().render(viewer, "reward.line.booster",
                    "multiplier", NumberUtil.multiplier(reward.amount(), language),
                    "duration", TimeUtil.compact(Duration.ofMillis(reward.durationMillis())));
            case BUNDLE -> core.messages().render(viewer, "reward.line.bundle",
                    "count", String.valueOf(childrenOf(reward).size()));
            case RANDOM -> core.messages().render(viewer, "reward.line.random",
                    "picks", String.valueOf(reward.picks()),
                    "count", String.valueOf(reward.children().size()));
            case VANILLA_XP -> core.messages().render(viewer, "reward.line.vanilla-xp",
                    "amount", NumberUtil.format(reward.amountLong(), language));
            case COMMAND -> core.messages().render(viewer, "reward.line.command");
            case CRATE_KEY -> core.messages().render(viewer, "reward.line.crate",
                    "amount", String.valueOf((int) reward.amount()),
                    "crate", String.valueOf(reward.text()));
            case CHOICE -> core.messages().render(viewer, "reward.line.choice",
                    "count", String.valueOf(reward.children().size()));
            default -> core.messages().render(viewer, "reward.line.other");
        };
    }

    /**
     * Builds the item for the viewer, so the name shown matches what that viewer would receive.
     */
    private String itemName(Player viewer, Reward reward) {
        try {
            ItemStack stack = reward.item().build(core, viewer);
            if (stack.getItemMeta() != null && stack.getItemMeta().hasDisplayName()) {
                return core.messages().plain(stack.getItemMeta().displayName());
            }
            // Without a custom display name, the material name is lowercased and underscores
            // become spaces: DIAMOND_SWORD becomes "diamond sword".
            return stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        } catch (Exception ignored) {
            // If building the item throws, the item definition's own summary text is used instead.
            return reward.item().summary();
        }
    }

    /** The description icon for a reward list — the first ITEM's item, else the first reward's icon. */
    public ItemStack icon(Player viewer, List<Reward> rewards) {
        // The first ITEM anywhere in the list wins over earlier entries: for [COINS, ITEM], the
        // item is the icon.
        if (rewards != null) {
            for (Reward reward : rewards) {
                if (reward.type() == RewardType.ITEM && reward.item() != null)
                    return reward.item().build(core, viewer);
            }
            // With no item entries, the first reward's icon material is used.
            if (!rewards.isEmpty()) return new ItemStack(rewards.get(0).icon());
        }
        // A null or empty list shows a barrier.
        return new ItemStack(Material.BARRIER);
    }

    /** Whether the player's inventory can hold every item in these rewards. */
    public boolean fits(Player player, List<Reward> rewards) {
        // A null list has nothing to place, so it always fits.
        if (rewards == null) return true;
        List<ItemStack> items = new ArrayList<>();
        for (Reward reward : rewards) collectItems(player, reward, items);
        // Every candidate stack is checked together, so several small stacks can fail where each
        // one alone would fit.
        return Items.fits(player, items);
    }

    /**
     * Items are built for the given player so their stack sizes match what a grant would hand out.
     */
    private void collectItems(Player player, Reward reward, List<ItemStack> into) {
        if (reward.type() == RewardType.ITEM && reward.item() != null)
            into.add(reward.item().build(core, player));
        // Recurses into every child of a bundle, choice or random, and into named packs. The check
        // therefore counts all options, more than a single roll or choice would hand out.
        for (Reward child : childrenOf(reward)) collectItems(player, child, into);
    }
}
