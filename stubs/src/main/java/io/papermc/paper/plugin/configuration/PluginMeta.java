// Stand-in for the Paper API interface io.papermc.paper.plugin.configuration.PluginMeta.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What plugin.yml says about a plugin. */
public interface PluginMeta {

    String getName();

    String getMainClass();

    String getVersion();

    String getAPIVersion();

    List<String> getPluginDependencies();

    List<String> getPluginSoftDependencies();
}
