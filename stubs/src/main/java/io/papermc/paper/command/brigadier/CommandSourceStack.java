// Stand-in for the Paper API interface io.papermc.paper.command.brigadier.CommandSourceStack.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a command, and where. */
public interface CommandSourceStack {

    CommandSender getSender();
}
