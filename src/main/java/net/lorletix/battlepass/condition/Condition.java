package net.lorletix.battlepass.condition;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A single requirement, evaluated against the player and (when one is relevant)
 * the location: a predicate plus the text a player sees when it fails.
 */
public interface Condition {

	/**
	 * Conditions in this package return false when they need a player or location and have
	 * neither; a given location takes precedence over the player's.
	 */
	boolean test(BattlePassCore core, Player player, Location location);

	/** The {@code condition.*} message key used when this condition fails. */
	default String messageKey() {
		return "condition.generic";
	}

	/** Placeholder values for {@link #messageKey()}. */
	default Object[] placeholders() {
		return new Object[0];
	}

	/** The original text of the line. */
	String raw();
}
