// Stand-in for the Paper API interface io.papermc.paper.threadedregions.scheduler.RegionScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Tasks on the region owning a location, in ticks. */
public interface RegionScheduler {

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
