package net.lorletix.battlepass.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.lorletix.battlepass.ServicesFixture;
import net.lorletix.battlepass.core.util.Keys;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoucherServiceTest {

    @TempDir
    Path dir;

    @Test
    void aVoucherItemCarriesItsKeysAndItsId() throws Exception {
        // vouchers.yml is given inline with one voucher, vip. Its single reward line must give one
        // reward.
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

            // Amount 3 and season s1 must come back, from the stack and from its persistent data.
            ItemStack item = vouchers.create(vip, 3, "s1");
            assertEquals(Material.NAME_TAG, item.getType());
            assertEquals(3, item.getAmount());
            PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
            // The id and the season are stored as strings, each under its own key.
            assertEquals("vip", data.get(Keys.VOUCHER, PersistentDataType.STRING));
            assertEquals("s1", data.get(Keys.VOUCHER_SEASON, PersistentDataType.STRING));
        } finally {
            fx.server().stop();
        }
    }
}
