// Stand-in for the Paper API interface io.papermc.paper.plugin.configuration.PluginMeta.
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says about a plugin. */
public interface PluginMeta {

    String getName();

    String getMainClass();

    String getVersion();
}
