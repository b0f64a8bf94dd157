/*
 * A paged shop catalogue built on PaginatedMenu's hooks. It supplies the content slots, the entry
 * count, the entry and empty drawings, and decorations: category tabs on the top row and a wallet
 * button at the bottom centre. The selected category id and the entry list it yields are the
 * shared state. reload() must follow any category change so that total() and drawEntry index the
 * same list. Each entry works out at draw time whether it can be bought, and clicks buy it through
 * the shop service and then refresh.
 */
package net.lorletix.battlepass.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.gui.MenuLayout;
import net.lorletix.battlepass.core.gui.PaginatedMenu;
import net.lorletix.battlepass.core.gui.Slots;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.shop.ShopService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Il catalogo del negozio del pass, diviso per categorie, con acquisto in un click. */
public final class ShopMenu extends PaginatedMenu {

    private final MenuLayout layout;
    private final List<ShopService.Category> categories;
    /**
     * Null when the shop defines no categories, in which case reload() lists every entry.
     */
    private String category;
    private List<ShopService.Entry> entries;

    public ShopMenu(BattlePassCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("shop"), core.messages(), "shop");
        this.categories = core.shop().categories();
        this.category = categories.isEmpty() ? null : categories.get(0).id();
        // Fills entries before any hook that reads total() or drawEntry can run.
        reload();
    }

    private void reload() {
        this.entries = category == null ? core.shop().all() : core.shop().inCategory(category);
    }

    @Override
    protected Component title() {
        // The title shows the viewer's coin balance at the time it is built.
        return layout.component("title", "<gradient:#66BB6A:#1B5E20><bold>Negozio del Pass</bold></gradient> <dark_gray>| <yellow><coins>",
                "coins", NumberUtil.format(core.wallet().balance(viewer.getUniqueId()), locale()));
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected int[] contentSlots() {
        return Slots.inner(rows());
    }

    @Override
    protected int total() {
        return entries.size();
    }

    @Override
    protected Material frameMaterial() {
        return layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE);
    }

    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.COBWEB)
                .name(text("shop.empty.title"))
                .lore(lore("shop.empty.lore"))
                .hideAll().build());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        ShopService.Entry entry = entries.get(index);
        Locale locale = locale();
        // Conditions are checked against the viewer at their current location.
        List<Condition> unmet = Conditions.unmet(core, entry.conditions(), viewer, viewer.getLocation());
        int stock = core.shop().stockLeft(viewer, entry);
        // Only zero means sold out; a negative stock is not sold out and prints no stock line
        // below.
        boolean soldOut = stock == 0;
        // A price of zero or less is skipped, so it counts as affordable. The tier price is
        // compared with the viewer's current tier, not deducted here.
        boolean affordCoins = entry.coinPrice() <= 0 || core.wallet().has(viewer.getUniqueId(), entry.coinPrice());
        boolean affordMoney = entry.moneyPrice() <= 0 || core.economy().has(viewer.getUniqueId(), entry.moneyPrice(), entry.currency());
        boolean affordTier = entry.tierPrice() <= 0 || core.passes().of(viewer.getUniqueId()).tier() >= entry.tierPrice();
        // An entry is buyable only when every condition is met, stock remains and each price
        // applies or is affordable.
        boolean buyable = unmet.isEmpty() && !soldOut && affordCoins && affordMoney && affordTier;

        ItemStack icon = entry.icon() == null ? new ItemStack(entry.fallbackIcon()) : entry.icon().build(core, viewer);
        List<Component> description = new ArrayList<>();
        for (String line : entry.description()) description.add(mini(line));
        if (!description.isEmpty()) description.add(Component.empty());
        description.add(text("shop.entry.contains"));
        description.addAll(core.rewards().preview(viewer, entry.rewards()));
        description.add(Component.empty());
        if (entry.coinPrice() > 0) description.add(text("shop.entry.price-coins", "coins", NumberUtil.format(entry.coinPrice(), locale)));
        if (entry.moneyPrice() > 0) description.add(text("shop.entry.price-money", "money", core.economy().format(entry.moneyPrice(), entry.currency())));
        if (entry.tierPrice() > 0) description.add(text("shop.entry.price-tier", "tier", String.valueOf(entry.tierPrice())));
        if (entry.free()) description.add(text("shop.entry.free"));
        if (stock >= 0) description.add(text("shop.entry.stock", "stock", String.valueOf(stock)));
        description.add(Component.empty());
        // Only one status line is shown, in priority order locked, sold out, cannot afford, buy.
        // An entry both locked and sold out shows only the locked reasons.
        if (!unmet.isEmpty()) {
            description.add(text("shop.entry.locked"));
            for (Condition condition : unmet) description.add(core.messages().render(viewer, condition.messageKey(), condition.placeholders()));
        } else if (soldOut) {
            description.add(text("shop.entry.sold-out"));
        } else if (!buyable) {
            description.add(text("shop.entry.cannot-afford"));
        } else {
            description.add(text("shop.entry.click-to-buy"));
        }

        set(slot, ItemBuilder.copy(icon)
                .name(mini(entry.display()))
                .lore(description)
                .glow(entry.featured() && buyable)
                .hideAll().build(), event -> {
            // buyable was captured when the icon was drawn. The purchase itself still returns a
            // result that is checked below.
            if (!buyable) {
                error();
                return;
            }
            ShopService.Result result = core.shop().buy(viewer, entry.id());
            if (result == ShopService.Result.OK) {
                bigSuccess();
                core.messages().send(viewer, "shop.bought", "item", core.messages().plain(core.messages().parse(entry.display())));
            } else {
                error();
                // The failure key is built from the result's enum name, lowercased with hyphens,
                // under shop.failed.
                core.messages().send(viewer, "shop.failed." + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            }
            // Redraws after every attempt so stock, balance and affordability reflect the outcome.
            refresh();
        });
    }

    @Override
    protected void decorate() {
        int[] row = Slots.row(0);
        // Only as many categories as the top row has slots get a tab.
        for (int i = 0; i < categories.size() && i < row.length; i++) {
            ShopService.Category one = categories.get(i);
            boolean active = one.id().equals(category);
            List<Component> lines = new ArrayList<>();
            for (String line : one.description()) lines.add(mini(line));
            lines.add(Component.empty());
            // Each tab counts its entries with a fresh inCategory call on every draw.
            lines.add(text("shop.category.count", "count", String.valueOf(core.shop().inCategory(one.id()).size())));
            set(row[i], ItemBuilder.of(one.icon())
                    .name(mini(one.display()))
                    .lore(lines)
                    .glow(active)
                    .hideAll().build(), event -> {
                // Switching resets the page and reloads entries before page() and refresh(), so
                // paging and drawing use the new category's list.
                if (active) return;
                category = one.id();
                page = 0;
                reload();
                page();
                refresh();
            });
        }
        // Saldo in basso al centro; il click torna al menu precedente.
        set((rows() - 1) * 9 + 4, ItemBuilder.of(Material.SUNFLOWER)
                .name(text("shop.wallet.title", "coins", NumberUtil.format(core.wallet().balance(viewer.getUniqueId()), locale())))
                .lore(lore("shop.wallet.lore",
                        "earned", NumberUtil.format(core.wallet().earned(viewer.getUniqueId()), locale()),
                        "spent", NumberUtil.format(core.wallet().spent(viewer.getUniqueId()), locale())))
                .hideAll().build(), event -> {
            click();
            back();
        });
    }
}
