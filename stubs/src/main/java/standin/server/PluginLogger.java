// Stand-in server part: Bukkit's PluginLogger (a plugin's logger, its lines prefixed with the plugin's name).
package standin.server;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Prefixes each record with "[Name] " and hands it to the server's logger. */
final class PluginLogger extends Logger {

    private final String prefix;

    PluginLogger(String pluginName, Logger server) {
        super(pluginName, null);
        this.prefix = "[" + pluginName + "] ";
        setParent(server);
        setLevel(null);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
