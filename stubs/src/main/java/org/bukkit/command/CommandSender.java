// Stand-in for the Paper API interface org.bukkit.command.CommandSender.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Who runs a command: a player, the console or an entity; an Adventure audience. */
public interface CommandSender extends Audience, Permissible {

    String getName();
}
