// Stand-in for the Paper API interface io.papermc.paper.command.brigadier.CommandSourceStack.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Who runs a command, and where. */
public interface CommandSourceStack {

    Location getLocation();

    CommandSender getSender();

    Entity getExecutor();
}
