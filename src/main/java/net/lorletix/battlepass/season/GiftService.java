/*
 * Lets one online player buy a track of the active season for another online player. check runs a
 * fixed chain of guards and returns the first Result that fails, without touching any balance.
 * give runs check again, takes coins from the wallet before currency from the economy, returns the
 * coins if the currency withdrawal fails, and then unlocks the track for the receiver. After the
 * unlock it writes history for both players, counts the gift in the sender's stats and sends the
 * messages. price and coinPrice add the configured gift markup to the track's two prices, and
 * defaultTrack suggests the purchasable track with the lowest currency price.
 */
package net.lorletix.battlepass.season;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.text.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Buys a track for another player. */
public final class GiftService {

    private final BattlePassCore core;

    public enum Result {
        OK, DISABLED, NO_SEASON, UNKNOWN_TRACK, NOT_FOR_SALE, SELF, RECEIVER_OFFLINE,
        RECEIVER_HAS_IT, SENDER_LOCKED, CANNOT_AFFORD
    }

    public GiftService(BattlePassCore core) {
        this.core = core;
    }

    /** What the gift costs in currency, markup included. */
    public double price(Track track) {
        if (track == null) {
            return 0;
        }
        // The markup is a fraction added on top of the price: a track priced 100 with a markup of
        // 0.25 becomes 100 * 1.25 = 125 before NumberUtil.money is applied.
        return NumberUtil.money(track.price() * (1 + core.settings().giftMarkup()));
    }

    /** What the gift costs in coins, markup included. */
    public long coinPrice(Track track) {
        if (track == null) {
            return 0;
        }
        // The coin price is rounded to the nearest whole coin: 30 coins with a markup of 0.25
        // gives 37.5, which rounds to 38.
        return Math.round(track.coinPrice() * (1 + core.settings().giftMarkup()));
    }

    /** Checks whether the gift can happen, without moving any money. */
    public Result check(Player sender, Player receiver, Track track) {
        if (!core.settings().giftEnabled()) {
            return Result.DISABLED;
        }
        Season season = core.seasons().active();
        if (season == null) {
            return Result.NO_SEASON;
        }
        // The track must belong to the season that is active now, not just exist somewhere.
        if (track == null || season.track(track.id()) == null) {
            return Result.UNKNOWN_TRACK;
        }
        // Free tracks and tracks not marked purchasable cannot be gifted.
        if (track.free() || !track.purchasable()) {
            return Result.NOT_FOR_SALE;
        }
        if (receiver == null || !receiver.isOnline()) {
            return Result.RECEIVER_OFFLINE;
        }
        // The receiver's online status is checked before this, so an offline receiver gives
        // RECEIVER_OFFLINE even when it is the sender.
        if (receiver.equals(sender)) {
            return Result.SELF;
        }
        if (core.passes().hasTrack(receiver, core.passes().of(receiver.getUniqueId()), track.id())) {
            return Result.RECEIVER_HAS_IT;
        }
        // The track's conditions are tested against the receiver and the receiver's location, and
        // any failure yields SENDER_LOCKED.
        if (!Conditions.all(core, track.conditions(), receiver, receiver.getLocation())) {
            return Result.SENDER_LOCKED;
        }
        double amount = price(track);
        long coins = coinPrice(track);
        // Each balance is tested only when its price is above zero, so a track with no coin price
        // needs nothing in the wallet.
        if (amount > 0 && !core.economy().has(sender.getUniqueId(), amount, track.currency())) {
            return Result.CANNOT_AFFORD;
        }
        if (coins > 0 && !core.wallet().has(sender.getUniqueId(), coins)) {
            return Result.CANNOT_AFFORD;
        }
        return Result.OK;
    }

    /** Charges the sender and unlocks the track for the receiver. */
    public Result give(Player sender, Player receiver, Track track) {
        // give repeats every check itself, so callers do not need to call check first.
        Result verdict = check(sender, receiver, track);
        if (verdict != Result.OK) {
            return verdict;
        }
        double amount = price(track);
        long coins = coinPrice(track);
        // Coins are taken first. If that fails, nothing has been charged yet and no refund is
        // needed.
        if (coins > 0 && !core.wallet().take(sender.getUniqueId(), coins, "gift:" + track.id())) {
            return Result.CANNOT_AFFORD;
        }
        if (amount > 0
                && !core.economy().withdraw(sender.getUniqueId(), amount, track.currency(),
                        "gift:" + track.id())) {
            // The currency withdrawal failed after the coins were taken, so the coins are put back
            // to leave the sender's balances as they were.
            if (coins > 0) {
                core.wallet().add(sender.getUniqueId(), coins, "gift-refund");
            }
            return Result.CANNOT_AFFORD;
        }

        int unlocked = core.passes().unlockTrack(receiver, track.id(), track.retroactive());

        // The history amount is the currency price cut down to a long, so 125.75 is recorded as
        // 125. The coin cost is not part of the record.
        core.history().record(sender.getUniqueId(), "GIFT_SENT",
                track.id() + " -> " + receiver.getName(), (long) amount);
        core.history().record(receiver.getUniqueId(), "GIFT_RECEIVED",
                track.id() + " <- " + sender.getName(), (long) amount);
        core.stats().add(sender.getUniqueId(), "gifts_sent", 1L);

        // The display text is parsed and then flattened to plain text once, and the same name is
        // used in all three messages.
        String trackName = core.messages().plain(core.messages().parse(track.display()));
        core.messages().send(sender, "gift.sent",
                "player", receiver.getName(), "track", trackName,
                "price", core.economy().format(amount, track.currency()));
        core.messages().send(receiver, "gift.received",
                "player", sender.getName(), "track", trackName,
                "count", String.valueOf(unlocked));
        // The broadcast skips the sender and the receiver because each of them already got a
        // message of their own.
        if (core.settings().giftAnnounce()) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.equals(sender) && !online.equals(receiver)) {
                    core.messages().send(online, "gift.broadcast",
                            "player", sender.getName(), "target", receiver.getName(),
                            "track", trackName);
                }
            }
        }
        return Result.OK;
    }

    /** The cheapest purchasable track of the active season, the default gift. */
    public Track defaultTrack() {
        Season season = core.seasons().active();
        if (season == null) {
            return null;
        }
        Track best = null;
        for (Track track : season.orderedTracks()) {
            if (track.free() || !track.purchasable()) {
                continue;
            }
            // Only the currency price is compared, and the strict less-than keeps the earlier
            // track in order on a tie. The result is null when there is no active season or no
            // purchasable track.
            if (best == null || track.price() < best.price()) {
                best = track;
            }
        }
        return best;
    }
}
