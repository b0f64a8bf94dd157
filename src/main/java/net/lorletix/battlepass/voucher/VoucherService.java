package net.lorletix.battlepass.voucher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.gui.ItemBuilder;
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.core.util.ItemSpec;
import net.lorletix.battlepass.core.util.Keys;
import net.lorletix.battlepass.reward.Reward;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Voucher: oggetti fisici (vouchers.yml) che, usati col tasto destro nella stagione per cui sono
 * stati creati, sbloccano una traccia e/o danno ricompense. L'oggetto porta l'id del voucher
 * e la stagione nei tag Keys.VOUCHER e Keys.VOUCHER_SEASON.
 *
 * <pre>
 * vouchers:
 *   premium-pass:
 *     display: "&lt;gold&gt;Premium Pass"   # name of the item and of the messages
 *     item: { material: PAPER, lore: [...], glow: true }   # any item node (ItemSpec)
 *     unlock-track: premium                # optional
 *     rewards: ["coins: 100"]              # optional, reward lines or maps
 * </pre>
 */
public final class VoucherService implements Listener {

    private final BattlePassCore core;
    private final Map<String, Voucher> vouchers = new LinkedHashMap<>();

    public VoucherService(BattlePassCore core) {
        this.core = core;
    }

    /** Reads vouchers.yml. */
    public void load() {
        vouchers.clear();
        ConfigFile file = core.configs().get("vouchers.yml");
        ConfigurationSection root = file == null ? null : file.section("vouchers");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) continue;
            String describe = "vouchers.yml -> " + id;
            ItemSpec item = ItemSpec.parseAny(core, section, "item", describe);
            String track = section.getString("unlock-track");
            vouchers.put(id, new Voucher(id, section.getString("display", id),
                    item == null ? ItemSpec.parse(core, "PAPER", describe) : item,
                    track == null || track.isBlank() ? null : track.trim(),
                    Reward.parseList(core, section.getList("rewards"), describe)));
        }
    }

    public int size() {
        return vouchers.size();
    }

    /** The voucher with that id, or null. */
    public Voucher get(String id) {
        return id == null ? null : vouchers.get(id);
    }

    public Collection<Voucher> all() {
        return vouchers.values();
    }

    public List<String> ids() {
        return new ArrayList<>(vouchers.keySet());
    }

    /** The voucher item, {@code amount} of them, good in the season {@code seasonId}. */
    public ItemStack create(Voucher voucher, int amount, String seasonId) {
        ItemStack base = voucher.item().build(core, null, "voucher", voucher.id(), "season", String.valueOf(seasonId));
        ItemMeta look = base.getItemMeta();
        ItemBuilder builder = ItemBuilder.copy(base);
        // il nome dell'item, se l'item non ne dichiara uno, e' il display del voucher
        if (look == null || !look.hasDisplayName()) builder.name(core.messages().parse(voucher.display()));
        builder.meta(meta -> {
            PersistentDataContainer data = meta.getPersistentDataContainer();
            data.set(Keys.VOUCHER, PersistentDataType.STRING, voucher.id());
            if (seasonId != null) data.set(Keys.VOUCHER_SEASON, PersistentDataType.STRING, seasonId);
        });
        ItemStack item = builder.build();
        item.setAmount(Math.max(1, amount));
        return item;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        ItemStack item = event.getItem();
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) return;
        PersistentDataContainer data = meta.getPersistentDataContainer();
        String id = data.get(Keys.VOUCHER, PersistentDataType.STRING);
        if (id == null) return;
        event.setCancelled(true);
        redeem(event.getPlayer(), item, id, data.get(Keys.VOUCHER_SEASON, PersistentDataType.STRING));
    }

    private void redeem(Player player, ItemStack item, String id, String season) {
        Voucher voucher = vouchers.get(id);
        if (voucher == null) {
            core.messages().send(player, "voucher.unknown", "voucher", id);
            return;
        }
        MessageService.Markup name = MessageService.markup(voucher.display());
        if (!core.seasons().hasActive() || !core.seasons().activeId().equals(season)) {
            core.messages().send(player, "voucher.wrong-season", "voucher", name,
                    "season", season == null ? "-" : season);
            return;
        }
        String track = voucher.unlockTrack();
        // prima si consuma, poi si paga
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? null : item);
        if (track != null) core.passes().unlockTrack(player, track, true);
        core.rewards().grant(player, voucher.rewards(), "voucher:" + id);
        core.messages().send(player, "voucher.redeemed", "voucher", name);
    }
}
