// Stand-in for the Paper API type org.bukkit.Sound (here an enum of the sounds a plugin may name).
package org.bukkit;

/** A vanilla sound event, with its minecraft: key. */
public enum Sound {
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete"),
    UI_TOAST_IN("ui.toast.in"),
    UI_LOOM_TAKE_RESULT("ui.loom.take_result"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_DIDGERIDOO("block.note_block.didgeridoo"),
    BLOCK_NOTE_BLOCK_SNARE("block.note_block.snare"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_ENDER_CHEST_OPEN("block.ender_chest.open"),
    BLOCK_BARREL_OPEN("block.barrel.open"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_BEACON_POWER_SELECT("block.beacon.power_select"),
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_ENCHANTMENT_TABLE_USE("block.enchantment_table.use"),
    BLOCK_LEVER_CLICK("block.lever.click"),
    BLOCK_WOODEN_BUTTON_CLICK_ON("block.wooden_button.click_on"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_ITEM_BREAK("entity.item.break"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ENTITY_VILLAGER_TRADE("entity.villager.trade"),
    ENTITY_VILLAGER_CELEBRATE("entity.villager.celebrate"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_ENDER_DRAGON_GROWL("entity.ender_dragon.growl"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"),
    ENTITY_FIREWORK_ROCKET_LAUNCH("entity.firework_rocket.launch"),
    ENTITY_FIREWORK_ROCKET_BLAST("entity.firework_rocket.blast"),
    ENTITY_FIREWORK_ROCKET_TWINKLE("entity.firework_rocket.twinkle"),
    ENTITY_ARROW_HIT_PLAYER("entity.arrow.hit_player"),
    ENTITY_CHICKEN_EGG("entity.chicken.egg"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"),
    ENTITY_PLAYER_ATTACK_NODAMAGE("entity.player.attack.nodamage"),
    ENTITY_ALLAY_ITEM_GIVEN("entity.allay.item_given"),
    ITEM_BOOK_PAGE_TURN("item.book.page_turn"),
    ITEM_ARMOR_EQUIP_GENERIC("item.armor.equip_generic"),
    ITEM_TOTEM_USE("item.totem.use"),
    ITEM_GOAT_HORN_SOUND_0("item.goat_horn.sound.0"),
    BLOCK_GRINDSTONE_USE("block.grindstone.use"),
    BLOCK_SMITHING_TABLE_USE("block.smithing_table.use"),
    BLOCK_BREWING_STAND_BREW("block.brewing_stand.brew"),
    BLOCK_FIRE_EXTINGUISH("block.fire.extinguish"),
    BLOCK_GLASS_BREAK("block.glass.break"),
    BLOCK_STONE_BUTTON_CLICK_ON("block.stone_button.click_on"),
    BLOCK_END_PORTAL_SPAWN("block.end_portal.spawn"),
    MUSIC_DISC_PIGSTEP("music_disc.pigstep");

    private final String key;

    Sound(String key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(key);
    }
}
