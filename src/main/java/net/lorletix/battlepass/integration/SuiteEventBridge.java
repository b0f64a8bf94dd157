package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.quest.ObjectiveType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;

/**
 * Bridges the suite's domain events to the pass, so the actions performed in OTHER plugins advance objectives
 * without a poller or a per-plugin listener.
 *
 * <p>The owner event types ({@code BalanceChangeEvent}, {@code ShopTradeEvent}, {@code MarketTradeEvent},
 * {@code VotifierEvent}, ...) are resolved <em>by name</em> and their getters invoked by reflection, so the owning
 * plugins are not needed at compile time. Every hook is independent: a missing event simply contributes nothing.
 *
 * <p>Re-run on late {@code PluginEnableEvent} so a plugin that "comes up late" is still hooked. Each owner event
 * is registered AT MOST ONCE ({@link #registered}) so a re-install cannot stack a second listener (each firing
 * the objective twice).
 */
public final class SuiteEventBridge implements Listener {

    /**
     * The reason prefix put on the economy moves the pass makes itself. The balance listener ignores these,
     * or every payout would be counted back as an <em>earned</em> objective.
     */
    public static final String OUR_REASON = "battlepass:";

    private final BattlePassCore core;

    /**
     * Display tags in install order. "token" appears once even when both token hooks attach.
     */
    private final List<String> attached = new ArrayList<>();
    /**
     * Internal keys of registered hooks. It is never cleared here, so each owner event is hooked
     * at most once per instance.
     */
    private final Set<String> registered = new HashSet<>();

    public SuiteEventBridge(BattlePassCore core) { this.core = core; }

    /** Attach whatever rich-event owners are currently present (idempotent). */
    public void install() {
        // Each bridge returns early when its event class or required getters are missing. The
        // order does not matter, and a partial suite hooks only what exists.
        bridgeBalanceChange();
        bridgeShopTrade();
        bridgeMarketTrade();
        bridgeRegionEnter();
        bridgeAssetTrade();
        bridgeTokenMint();
        bridgeTokenRedeem();
        bridgeVote();
        // Lists every tag attached so far, not only new ones, so a late re-install logs earlier
        // tags again.
        if (!attached.isEmpty()) core.logger().info("Suite events: " + String.join(", ", attached) + ".");
    }

    /** Human-readable summary of which rich-event hooks are live. */
    public String status() { return attached.isEmpty() ? "none" : String.join(", ", attached); }

    /** The raw feature tags currently attached (e.g. {@code economia}/{@code negozio}/{@code asta}/{@code voti}). */
    public List<String> attached() { return attached; }

    // ============================ balance (earn / spend) ============================

    private void bridgeBalanceChange() {
        if (registered.contains("balance")) return;
        Class<? extends Event> ev = eventClass("net.lorletix.economy.api.event.BalanceChangeEvent");
        if (ev == null) return;
        Method owner = method(ev, "owner"), delta = method(ev, "delta"),
                currency = method(ev, "currency"), reason = method(ev, "reason");
        // owner and delta are required. Without currency the scope is "". Without reason every
        // change is tracked.
        if (owner == null || delta == null) return;
        register(ev, EventPriority.MONITOR, (Event e) -> {
            // Skip the payouts we ourselves make — keyed on the reason we stamp — or every credit would be
            // counted back as an "earned" objective. Without a reason getter every change is tracked.
            String why = (reason == null) ? "" : String.valueOf(call(reason, e));
            if (why != null && why.startsWith(OUR_REASON)) return;
            UUID who = uuidOf(call(owner, e));
            if (who == null) return;
            Object d = call(delta, e);
            if (!(d instanceof BigDecimal bd) || bd.signum() == 0) return;
            Player p = Bukkit.getPlayer(who);
            // Only online players progress. Balance changes of offline players are ignored.
            if (p == null) return;
            String cur = (currency == null) ? "" : String.valueOf(call(currency, e));
            // longValue truncates fractions: a delta of 12.9 or -12.9 counts as 12, and -0.75
            // becomes 0 and is dropped.
            long amount = bd.abs().longValue();
            if (amount <= 0) return;
            // A positive delta counts as earning, a negative one as spending.
            ObjectiveType type = (bd.signum() > 0) ? ObjectiveType.MONEY_EARN : ObjectiveType.MONEY_SPEND;
            // Handed to the scheduler's entity task for p rather than run inside the event call.
            core.scheduler().entity(p, () -> core.objectives().named(p, type, amount, cur, p.getLocation()));
        });
        registered.add("balance");
        attached.add("economia");
    }

    // ============================ shop ============================

    private void bridgeShopTrade() {
        if (registered.contains("shop")) return;
        Class<? extends Event> ev = eventClass("net.lorletix.economy.api.event.ShopTradeEvent");
        if (ev == null) return;
        Method player = method(ev, "player"), action = method(ev, "action"),
                item = method(ev, "item"), amount = method(ev, "amount");
        if (player == null || action == null) return;
        register(ev, EventPriority.MONITOR, (Event e) -> {
            Object who = call(player, e);
            if (!(who instanceof Player p)) return;
            String act = String.valueOf(call(action, e)).toUpperCase(Locale.ROOT);
            // Any action other than "SELL" (any case) counts as a buy. This includes a null
            // action, which reads as "null".
            ObjectiveType type = act.equals("SELL") ? ObjectiveType.SHOP_SELL : ObjectiveType.SHOP_BUY;
            Object itemRaw = call(item, e);
            // null when the item getter is missing or returns something else. The objective then
            // gets no stack to match.
            ItemStack st = (itemRaw instanceof ItemStack s) ? s : null;
            Object amountRaw = call(amount, e);
            // A missing, non-Integer or non-positive amount counts as one: 0 gives 1, 5 gives 5.
            long amt = (amountRaw instanceof Integer i) ? Math.max(1, i) : 1;
            // One trade of `amt` items; an item-constrained objective matches it against the traded stack.
            core.objectives().item(p, type, amt, st, p.getLocation());
        });
        registered.add("shop");
        attached.add("negozio");
    }

    // ============================ market (auction sales) ============================

    private void bridgeMarketTrade() {
        if (registered.contains("market")) return;
        Class<? extends Event> ev = eventClass("net.lorletix.economy.api.event.MarketTradeEvent");
        if (ev == null) return;
        Method source = method(ev, "source"), seller = method(ev, "seller"),
                item = method(ev, "item"), amount = method(ev, "amount");
        if (source == null || seller == null) return;
        register(ev, EventPriority.MONITOR, (Event e) -> {
            // A missing source reads as "null" and is skipped, like any non-auction source.
            if (!String.valueOf(call(source, e)).equalsIgnoreCase("AUCTION")) return; // only auction sales
            Object s = call(seller, e);
            // The seller must be an OfflinePlayer. A UUID or string is not accepted here, unlike
            // in the balance hook.
            UUID who = (s instanceof OfflinePlayer op) ? op.getUniqueId() : null;
            if (who == null) return;
            Player p = Bukkit.getPlayer(who);
            if (p == null) return;
            Object itemRaw = call(item, e);
            ItemStack st = (itemRaw instanceof ItemStack stack) ? stack : null;
            Object amountRaw = call(amount, e);
            long amt = (amountRaw instanceof Integer i) ? Math.max(1, i) : 1;
            core.objectives().item(p, ObjectiveType.AUCTION_SELL, amt, st, p.getLocation());
        });
        registered.add("market");
        attached.add("asta");
    }

    // ============================ regions (ShadowRegions enter) ============================

    private void bridgeRegionEnter() {
        if (registered.contains("region")) return;
        Class<? extends Event> ev = eventClass("net.lorletix.regions.api.event.RegionEnterEvent");
        if (ev == null) return;
        // This event uses getX getter names, unlike the economy events above.
        Method player = method(ev, "getPlayer"), region = method(ev, "getRegion");
        if (player == null || region == null) return;
        register(ev, EventPriority.MONITOR, (Event e) -> {
            Object who = call(player, e);
            if (!(who instanceof Player p)) return;
            Object r = call(region, e);
            if (r == null) return;
            String id = idOf(r);
            if (id == null) return;
            core.objectives().named(p, ObjectiveType.REGION_ENTER, 1, id, p.getLocation());
        });
        registered.add("region");
        attached.add("regioni");
    }

    /** A region's id via id()/getId()/name()/getName(), lowercased. */
    private String idOf(Object region) {
        // Order decides the result: id()/getId() win over name()/getName(), and a getter returning
        // null falls through to the next.
        for (String getter : new String[]{"id", "getId", "name", "getName"}) {
            try {
                Method m = region.getClass().getMethod(getter);
                Object v = m.invoke(region);
                if (v != null) return String.valueOf(v).toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {
                // try the next getter spelling
            }
        }
        return null;
    }

    // ============================ helpers ============================

    private Class<? extends Event> eventClass(String name) {
        try {
            Class<?> c = Class.forName(name);
            // The unchecked cast is guarded by isAssignableFrom. A class that exists but is not an
            // Event is treated as absent.
            return Event.class.isAssignableFrom(c) ? (Class<? extends Event>) c : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method method(Class<?> c, String name) {
        try {
            Method m = c.getMethod(name);
            // Needed to invoke public getters declared on non-public event classes. If it fails,
            // the getter counts as missing, which can disable the hook.
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    private Object call(Method m, Object target) {
        // A null Method stands for an optional getter. Callers get null and fall back.
        if (m == null) return null;
        try {
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static UUID uuidOf(Object o) {
        if (o instanceof UUID u) return u;
        if (o == null) return null;
        try {
            // Accepts anything whose string form parses as a UUID. A player name yields null and
            // the event is skipped.
            return UUID.fromString(String.valueOf(o));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ============================ asset trades (buy / sell / profit) ============================

    private void bridgeAssetTrade() {
        if (registered.contains("asset")) return;
        Class<? extends Event> ev = eventClass("net.lorletix.economy.api.event.AssetTradeEvent");
        if (ev == null) return;
        Method player = method(ev, "player"), assetId = method(ev, "assetId"),
                symbol = method(ev, "symbol"), buy = method(ev, "buy"),
                total = method(ev, "total"), profit = method(ev, "profit");
        if (player == null || total == null || buy == null) return;
        register(ev, EventPriority.MONITOR, (Event e) -> {
            Object who = call(player, e);
            if (!(who instanceof Player p)) return;
            Object totalRaw = call(total, e);
            // A non-positive or non-BigDecimal total drops the whole trade, including any profit
            // on it.
            if (!(totalRaw instanceof BigDecimal bd) || bd.signum() <= 0) return;
            // The asset id and/or ticker symbol let a name constraint scope the objective.
            List<String> names = new ArrayList<>();
            Object aid = (assetId == null) ? null : call(assetId, e);
            Object sym = (symbol == null) ? null : call(symbol, e);
            if (aid != null) names.add(String.valueOf(aid).toLowerCase(Locale.ROOT));
            if (sym != null) names.add(String.valueOf(sym).toLowerCase(Locale.ROOT));
            // A missing or non-Boolean buy value counts as a sell.
            boolean isBuy = Boolean.TRUE.equals(call(buy, e));
            // Truncated: 99.99 counts as 99. A total of 0.5 becomes 0, so no buy or sell fires,
            // but a profit still can.
            long amount = bd.abs().longValue();
            // Only a positive realised gain counts towards CRYPTO_PROFIT.
            Object profitRaw = (profit == null) ? null : call(profit, e);
            // The gain is truncated too: a profit of 0.8 becomes 0 and fires nothing.
            long gain = (profitRaw instanceof BigDecimal g && g.signum() > 0) ? g.longValue() : 0L;
            core.scheduler().entity(p, () -> {
                if (amount > 0) {
                    ObjectiveType type = isBuy ? ObjectiveType.CRYPTO_BUY : ObjectiveType.CRYPTO_SELL;
                    core.objectives().fire(p, type, amount,
                            o -> o.matchesAnyName(core, p, p.getLocation(), names));
                }
                if (gain > 0) {
                    core.objectives().fire(p, ObjectiveType.CRYPTO_PROFIT, gain,
                            o -> o.matchesAnyName(core, p, p.getLocation(), names));
                }
            });
        });
        registered.add("asset");
        attached.add("mercato");
    }

    // ============================ tokens (mint / redeem) ============================

    private void bridgeTokenMint() {
        if (registered.contains("token-mint")) return;
        Class<? extends Event> ev = eventClass("net.lorletix.economy.api.event.TokenMintEvent");
        if (ev == null) return;
        Method player = method(ev, "player"), token = method(ev, "token"),
                amount = method(ev, "amount"), created = method(ev, "created");
        if (player == null || amount == null) return;
        register(ev, EventPriority.MONITOR, (Event e) -> {
            // Without a created getter every mint counts. With one, only a TRUE value counts.
            if (created != null && !Boolean.TRUE.equals(call(created, e))) return; // only mints flagged as created
            tokenProgress(ObjectiveType.TOKEN_EARN, call(player, e), call(token, e), call(amount, e));
        });
        registered.add("token-mint");
        attached.add("token");
    }

    private void bridgeTokenRedeem() {
        if (registered.contains("token-redeem")) return;
        Class<? extends Event> ev = eventClass("net.lorletix.economy.api.event.TokenRedeemEvent");
        if (ev == null) return;
        Method player = method(ev, "player"), token = method(ev, "token"), amount = method(ev, "amount");
        if (player == null || amount == null) return;
        register(ev, EventPriority.MONITOR, (Event e) ->
                tokenProgress(ObjectiveType.TOKEN_SPEND, call(player, e), call(token, e), call(amount, e)));
        registered.add("token-redeem");
        // Shares the "token" tag with the mint hook, so the list shows it once.
        if (!attached.contains("token")) attached.add("token");
    }

    /** A mint/redeem advances the actor's objectives by the amount, scoped by the token name. */
    private void tokenProgress(ObjectiveType type, Object whoRaw, Object tokenRaw, Object amountRaw) {
        UUID who = uuidOf(whoRaw);
        if (who == null) return;
        // A value such as 0.4 passes this check but truncates to 0, so it is dropped below. 2.7
        // counts as 2.
        if (!(amountRaw instanceof BigDecimal bd) || bd.signum() <= 0) return;
        Player p = Bukkit.getPlayer(who);
        if (p == null) return;
        long amount = bd.longValue();
        if (amount <= 0) return;
        String tokenId = (tokenRaw == null) ? "" : String.valueOf(tokenRaw);
        core.scheduler().entity(p, () -> core.objectives().named(p, type, amount, tokenId, p.getLocation()));
    }

    // ============================ votes (NuVotifier) ============================

    private void bridgeVote() {
        // Votes are matched by username, so only a player online under that name progresses.
        if (registered.contains("vote")) return;
        // NuVotifier's event class.
        Class<? extends Event> ev = eventClass("com.vexsoftware.votifier.model.VotifierEvent");
        if (ev == null) return;
        Method vote = method(ev, "getVote");
        if (vote == null) return;
        register(ev, EventPriority.MONITOR, (Event e) -> {
            Object v = call(vote, e);
            if (v == null) return;
            String name = text(v, "getUsername");
            if (name == null || name.isBlank()) return;
            @SuppressWarnings("deprecation")
            Player p = Bukkit.getPlayerExact(name);
            if (p == null) return;
            String service = text(v, "getServiceName");
            // A vote is one discrete event: counts 1, scoped by the service name (empty = any vote).
            core.scheduler().entity(p, () -> core.objectives().named(p, ObjectiveType.VOTE, 1,
                    (service == null) ? "" : service, p.getLocation()));
        });
        registered.add("vote");
        attached.add("voti");
    }

    /** A String getter on a reflected object, null on any failure. */
    private String text(Object owner, String getter) {
        try {
            Object r = owner.getClass().getMethod(getter).invoke(owner);
            return (r == null) ? null : String.valueOf(r);
        } catch (Throwable t) {
            return null;
        }
    }

    // ============================ listener plumbing ============================

    /** Register a handler for an already-resolved Event subclass; handler failures are reported, not thrown. */
    private void register(Class<? extends Event> type, EventPriority priority, Consumer<Event> handler) {
        var executor = (EventExecutor) (l, event) -> {
            // Guards the handler: only instances of the resolved class reach it.
            if (!type.isInstance(event)) return;
            try {
                handler.accept(event);
            } catch (Throwable t) {
                core.errors().report(t, "suite event " + type.getSimpleName());
            }
        };
        // ignoreCancelled is true, so a cancelled trade, vote or balance change earns nothing.
        // Every hook registers under this listener and core.plugin().
        Bukkit.getPluginManager().registerEvent(type, this, priority, executor, core.plugin(), true);
    }
}
