package net.lorletix.battlepass.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.core.util.Keys;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoucherServiceTest {

    @TempDir
    Path dir;

    @Test
    void aVoucherItemCarriesItsKeysAndRedeemsOnlyInItsSeason() throws Exception {
        ServicesFixture fx = ServicesFixture.start(dir, "vouchers.yml", """
                config-version: 1
                vouchers:
                  vip:
                    display: "<gold>VIP"
                    item: {material: NAME_TAG}
                    unlock-track: premium
                    rewards: ["coins: 50"]
                """);
        try {
            VoucherService vouchers = fx.core().vouchers();
            Voucher vip = vouchers.get("vip");
            assertEquals("premium", vip.unlockTrack());
            assertEquals(1, vip.rewards().size());

            ItemStack item = vouchers.create(vip, 3, "s1");
            assertEquals(Material.NAME_TAG, item.getType());
            assertEquals(3, item.getAmount());
            PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
            assertEquals("vip", data.get(Keys.VOUCHER, PersistentDataType.STRING));
            assertEquals("s1", data.get(Keys.VOUCHER_SEASON, PersistentDataType.STRING));

            // redeemed in its season: one item used, rewards paid; made for another season: refused, kept
            Player alice = fx.server().join("Alice");
            fx.server().settle();
            long before = fx.core().wallet().earned(alice.getUniqueId());
            alice.getInventory().setItemInMainHand(item);
            vouchers.onUse(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR, item, null, EquipmentSlot.HAND));
            assertEquals(2, alice.getInventory().getItemInMainHand().getAmount());
            assertEquals(before + 50, fx.core().wallet().earned(alice.getUniqueId()));
            ItemStack stale = vouchers.create(vip, 1, "s0");
            alice.getInventory().setItemInMainHand(stale);
            vouchers.onUse(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR, stale, null, EquipmentSlot.HAND));
            assertEquals(1, alice.getInventory().getItemInMainHand().getAmount());
            assertEquals(before + 50, fx.core().wallet().earned(alice.getUniqueId()));
        } finally {
            fx.server().stop();
        }
    }
}
