// Stand-in server part: Paper's plugin.yml reader (PluginMeta over a parsed plugin.yml).
package standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** name, main, version and permissions (default and children) of a plugin.yml. */
public final class StandInPluginMeta implements PluginMeta {

    /** A permission declared in plugin.yml. */
    public record DeclaredPermission(String name, PermissionDefault byDefault, Map<String, Boolean> children) {
    }

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, DeclaredPermission> permissions = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    StandInPluginMeta(InputStream in) throws IOException {
        Map<String, Object> map;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            map = new Yaml().load(reader);
        }
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IOException("plugin.yml needs at least name and main");
        }
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        // A plugin.yml without a version gives an empty version string in this stub, while
        // Bukkit's plugin.yml reader rejects a file that lacks one.
        version = String.valueOf(map.getOrDefault("version", ""));
        PermissionDefault fallback = map.get("default-permission") == null ? PermissionDefault.OP
                : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
        Object perms = map.get("permissions");
        if (perms instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> e : declared.entrySet()) {
                Map<String, Object> body = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                PermissionDefault def = body.get("default") == null ? fallback
                        : PermissionDefault.getByName(String.valueOf(body.get("default")));
                Map<String, Boolean> children = new LinkedHashMap<>();
                Object kids = body.get("children");
                if (kids instanceof Map<?, ?> km) {
                    km.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT),
                            !(v instanceof Boolean b) || b));
                } else if (kids instanceof List<?> kl) {
                    kl.forEach(k -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
                }
                String node = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                permissions.put(node, new DeclaredPermission(node, def == null ? fallback : def, children));
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMainClass() {
        return main;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public Map<String, DeclaredPermission> permissions() {
        return permissions;
    }
}
