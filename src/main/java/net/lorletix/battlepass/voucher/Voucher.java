package net.lorletix.battlepass.voucher;

import java.util.List;

import net.lorletix.battlepass.core.util.ItemSpec;
import net.lorletix.battlepass.reward.Reward;

/**
 * One voucher of vouchers.yml: its display name, the look of its item, the track it unlocks
 * (null for none) and the rewards it grants when redeemed.
 */
public record Voucher(String id, String display, ItemSpec item, String unlockTrack, List<Reward> rewards) {}
