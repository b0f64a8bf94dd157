// Stand-in for the Paper API interface org.bukkit.inventory.meta.LeatherArmorMeta.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** The meta of dyeable leather armour. */
public interface LeatherArmorMeta extends ItemMeta {

    /** The dye colour, or the default leather brown (never null). */
    Color getColor();

    /** Null resets to the default colour. */
    void setColor(Color color);
}
