/*
 * Builds a five-row page for one track of the active season. The page has a centre item that sums
 * up the track, up to six sample tier rewards, and an action button in slot 31 that changes with
 * ownership, conditions and price. build counts the tiers with rewards on this track and the
 * reached tiers still unclaimed, and that waiting count feeds the summary, the claim button and
 * the purchase lore. Owners get a claim button. Everyone else goes through drawPurchase, whose buy
 * button opens a confirmation menu that runs purchase on confirm.
 */
package net.lorletix.battlepass.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.gui.ConfirmMenu;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.Menu;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Tier;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Track page: locked players see why, purchasable ones see the price. */
public final class TrackMenu extends Menu {

    /**
     * The track this page describes, fixed for the menu's lifetime; every build reads all its slot
     * content from it.
     */
    private final Track track;

    public TrackMenu(BattlePassCore core, Player viewer, Track track) {
        super(core, viewer);
        this.track = track;
    }

    @Override
    protected Component title() {
        // The display string is parsed and then reduced to plain text before it fills the "track"
        // placeholder of the title message.
        return this.text("track.title", "track", this.core.messages().plain(this.core.messages().parse(this.track.display())));
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        this.frame(Material.BLACK_STAINED_GLASS_PANE);
        Season season = this.core.seasons().active();
        // With no active season there are no tiers to show, so the menu closes after drawing only
        // the frame.
        if (season == null) {
            this.close();
            return;
        }
        PlayerPass pass = this.core.passes().of(this.viewer.getUniqueId());
        // Ownership decides slot 31: owners get the claim button, everyone else goes through
        // drawPurchase.
        boolean owned = this.core.passes().hasTrack(this.viewer, pass, this.track.id());

        // rewardTiers counts tiers that carry rewards on this track, and waiting counts those
        // already reached but not yet claimed. For example, reward tiers 1 to 5 with the player at
        // tier 3 and tier 1 claimed give rewardTiers 5 and waiting 2.
        int rewardTiers = 0;
        int waiting = 0;
        for (Tier tier : season.tiers()) {
            if (!tier.hasRewards(this.track.id())) continue;
            rewardTiers++;
            // The comparison is "<=", so the player's current tier counts as reached.
            if (tier.index() <= pass.tier() && !pass.claimed(this.track.id(), tier.index())) waiting++;
        }

        // Centre: the track itself.
        List<Component> lore = new ArrayList<>();
        for (String line : this.track.description()) lore.add(this.mini(line));
        // The blank spacer is added only after a description, so a track without one gets no
        // leading gap.
        if (!lore.isEmpty()) lore.add(Component.empty());
        lore.addAll(this.lore("track.summary", "rewards", String.valueOf(rewardTiers),
                "waiting", String.valueOf(waiting), "tier", String.valueOf(pass.tier()),
                "max", String.valueOf(season.maxTier())));
        // Slot 13 holds the track item, which is why the showcase slots skip it.
        this.set(13, ItemBuilder.of(this.track.icon()).name(this.mini(this.track.display()))
                .lore(lore).glow(true).hideAll().build());

        // Showcase: up to six sample tier rewards.
        this.showcase(season, pass);

        if (owned) {
            this.set(31, ItemBuilder.of(Material.LIME_CONCRETE).name(this.text("track.owned.title"))
                    .lore(this.lore("track.owned.lore", "waiting", String.valueOf(waiting))).hideAll().build(),
                    event -> {
                        // claimTrack returns how many rewards it handed out; zero plays the error
                        // sound, and refresh redraws so the waiting count in the lore updates.
                        int claimed = this.core.passes().claimTrack(this.viewer, this.track.id(), false);
                        if (claimed > 0) this.bigSuccess(); else this.error();
                        this.refresh();
                    });
        } else {
            this.drawPurchase(pass, waiting);
        }
        // Slot 40 is the bottom-centre slot of the five rows.
        this.set(40, ItemBuilder.of(Material.OAK_DOOR).name(this.text("common.back")).hideAll().build(),
                event -> {
                    this.click();
                    this.back();
                });
    }

    /**
     * Two passes over the season's tiers fill six slots in order, milestone tiers with rewards
     * first and then ordinary ones. For example, 2 milestones and 10 ordinary reward tiers put the
     * milestones in slots 10 and 11, and the first four ordinary tiers in 12, 14, 15 and 16.
     */
    private void showcase(Season season, PlayerPass pass) {
        int[] slots = {10, 11, 12, 14, 15, 16};
        int placed = 0;
        for (Tier tier : season.tiers()) { // milestones first
            // Both loops stop once all six slots are used, so the second pass adds nothing when
            // the milestones alone fill them.
            if (placed >= slots.length) break;
            if (tier.milestone() && tier.hasRewards(this.track.id())) this.drawSample(slots[placed++], tier);
        }
        for (Tier tier : season.tiers()) {
            if (placed >= slots.length) break;
            if (!tier.milestone() && tier.hasRewards(this.track.id())) this.drawSample(slots[placed++], tier);
        }
    }

    private void drawSample(int slot, Tier tier) {
        List<Reward> rewards = tier.rewards(this.track.id());
        // The icon and preview lore both come from the rewards service for this viewer and this
        // tier's rewards on the track; the name shows only the tier index.
        List<Component> lore = new ArrayList<>(this.core.rewards().preview(this.viewer, rewards));
        this.set(slot, ItemBuilder.copy(this.core.rewards().icon(this.viewer, rewards))
                .name(this.text("track.sample", "tier", String.valueOf(tier.index())))
                .lore(lore).hideAll().build());
    }

    /**
     * Checks run in a fixed order: unmet conditions, then the purchasable flag, then
     * affordability. The first check that fails draws slot 31 and returns.
     */
    private void drawPurchase(PlayerPass pass, int waiting) {
        // Conditions are tested against the viewer at their current location, and each unmet one
        // adds a lore line rendered from its own message key and placeholders.
        List<Condition> unmet = Conditions.unmet(this.core, this.track.conditions(), this.viewer, this.viewer.getLocation());
        if (!unmet.isEmpty()) {
            List<Component> lore = new ArrayList<>();
            for (Condition condition : unmet) {
                lore.add(this.core.messages().render(this.viewer, condition.messageKey(), condition.placeholders()));
            }
            this.set(31, ItemBuilder.of(Material.RED_CONCRETE).name(this.text("track.locked.title"))
                    .lore(lore).hideAll().build());
            return;
        }
        if (!this.track.purchasable()) {
            // A track with no permission shows "-" in place of a null in the "perm" placeholder.
            this.set(31, ItemBuilder.of(Material.RED_CONCRETE).name(this.text("track.not-for-sale.title"))
                    .lore(this.lore("track.not-for-sale.lore", "perm", this.track.permission() == null ? "-" : this.track.permission()))
                    .hideAll().build());
            return;
        }
        // A price of zero or less means that currency is not charged, so it counts as affordable;
        // both checks must pass. For example, coinPrice 500 with price 0 checks only the coin
        // wallet.
        boolean affordCoins = this.track.coinPrice() <= 0 || this.core.wallet().has(this.viewer.getUniqueId(), this.track.coinPrice());
        boolean affordMoney = this.track.price() <= 0
                || this.core.economy().has(this.viewer.getUniqueId(), this.track.price(), this.track.currency());
        boolean canBuy = affordCoins && affordMoney;
        // canBuy picks the colour, title, lore key and glow together, so a player who cannot
        // afford the track sees a red, unglowing button.
        this.set(31, ItemBuilder.of(canBuy ? Material.LIME_CONCRETE : Material.RED_CONCRETE)
                .name(this.text(canBuy ? "track.buy.title" : "track.cannot-afford.title"))
                .lore(this.lore(canBuy ? "track.buy.lore" : "track.cannot-afford.lore",
                        "money", this.track.price() <= 0 ? "-" : this.core.economy().format(this.track.price(), this.track.currency()),
                        "coins", this.track.coinPrice() <= 0 ? "-" : NumberUtil.format(this.track.coinPrice(), this.locale()),
                        "waiting", String.valueOf(waiting),
                        "retroactive", this.track.retroactive() ? "*" : ""))
                .glow(canBuy).hideAll().build(), event -> {
                    // canBuy is a snapshot taken when the button was drawn; purchase checks both
                    // balances again itself.
                    if (!canBuy) {
                        this.error();
                        return;
                    }
                    this.click();
                    // The confirmation menu runs purchase on confirm and reopens this page on
                    // cancel.
                    this.openLater(new ConfirmMenu(this.core, this.viewer,
                            this.text("track.confirm.title", "track",
                                    this.core.messages().plain(this.core.messages().parse(this.track.display()))),
                            this.lore("track.confirm.lore",
                                    "money", this.track.price() <= 0 ? "-" : this.core.economy().format(this.track.price(), this.track.currency()),
                                    "coins", this.track.coinPrice() <= 0 ? "-" : NumberUtil.format(this.track.coinPrice(), this.locale()),
                                    "waiting", String.valueOf(waiting)),
                            this::purchase, () -> this.openLater(this)));
                });
    }

    /**
     * Both balances are checked before either is taken. Coins are then taken before money, and if
     * the money withdrawal fails the coins are put back, so a failed purchase leaves the player's
     * balances as they were.
     */
    private void purchase() {
        UUID uuid = this.viewer.getUniqueId();
        if (this.track.coinPrice() > 0 && !this.core.wallet().has(uuid, this.track.coinPrice())) {
            this.core.messages().send(this.viewer, "track.cannot-afford.message"); return;
        }
        if (this.track.price() > 0 && !this.core.economy().has(uuid, this.track.price(), this.track.currency())) {
            this.core.messages().send(this.viewer, "track.cannot-afford.message"); return;
        }
        // take can still fail after has succeeded, and this returns before any money is withdrawn.
        if (this.track.coinPrice() > 0
                && !this.core.wallet().take(uuid, this.track.coinPrice(), "track:" + this.track.id())) {
            this.core.messages().send(this.viewer, "track.cannot-afford.message"); return;
        }
        if (this.track.price() > 0 && !this.core.economy().withdraw(uuid, this.track.price(),
                this.track.currency(), "track:" + this.track.id())) {
            // Coins are refunded only when this purchase actually took some.
            if (this.track.coinPrice() > 0) this.core.wallet().add(uuid, this.track.coinPrice(), "track-refund");
            this.core.messages().send(this.viewer, "track.cannot-afford.message"); return;
        }
        // The count returned by unlockTrack is shown in the "count" placeholder of the bought
        // message.
        int claimed = this.core.passes().unlockTrack(this.viewer, this.track.id(), true);
        this.bigSuccess();
        this.core.messages().send(this.viewer, "track.bought",
                "track", this.core.messages().plain(this.core.messages().parse(this.track.display())),
                "count", String.valueOf(claimed));
        // After a purchase the viewer is sent on to the pass menu, not back to this page.
        this.openLater(new PassMenu(this.core, this.viewer));
    }
}
