// Stand-in server part: Bukkit's PermissibleBase (defaults from plugin.yml, op status, nodes granted by hand).
package standin.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * As Bukkit answers hasPermission: a node set for the holder (by its declared default for its op status, or
 * granted/revoked by hand, children following their parent) wins; else a declared node answers its default;
 * else an undeclared node is held by operators only.
 */
public final class StandInPermissions {

    private final Map<String, StandInPluginMeta.DeclaredPermission> declared = new LinkedHashMap<>();
    private final Map<UUID, Map<String, Boolean>> granted = new HashMap<>();
    private final Set<UUID> ops = new LinkedHashSet<>();

    synchronized void declare(StandInPluginMeta meta) {
        declared.putAll(meta.permissions());
    }

    public synchronized boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public synchronized void setOp(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    /** Grants (true) or revokes (false) a node for a holder; null forgets it. */
    public synchronized void set(UUID id, String node, Boolean value) {
        Map<String, Boolean> nodes = granted.computeIfAbsent(id, k -> new LinkedHashMap<>());
        if (value == null) {
            nodes.remove(node.toLowerCase(Locale.ROOT));
        } else {
            nodes.put(node.toLowerCase(Locale.ROOT), value);
        }
    }

    private synchronized Map<String, Boolean> calculate(UUID id, boolean op) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (StandInPluginMeta.DeclaredPermission perm : declared.values()) {
            if (perm.byDefault().getValue(op)) {
                put(out, perm.name(), true);
            }
        }
        for (Map.Entry<String, Boolean> e : granted.getOrDefault(id, Map.of()).entrySet()) {
            put(out, e.getKey(), e.getValue());
        }
        return out;
    }

    private void put(Map<String, Boolean> out, String node, boolean value) {
        out.put(node, value);
        StandInPluginMeta.DeclaredPermission perm = declared.get(node);
        if (perm != null) {
            for (Map.Entry<String, Boolean> child : perm.children().entrySet()) {
                if (!child.getKey().equals(node)) {
                    put(out, child.getKey(), child.getValue() ^ !value);
                }
            }
        }
    }

    boolean has(UUID id, String node, boolean op) {
        String name = node.toLowerCase(Locale.ROOT);
        Boolean value = calculate(id, op).get(name);
        if (value != null) {
            return value;
        }
        StandInPluginMeta.DeclaredPermission perm;
        synchronized (this) {
            perm = declared.get(name);
        }
        return perm != null ? perm.byDefault().getValue(op) : op;
    }

    Set<PermissionAttachmentInfo> effective(UUID id, boolean op) {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        calculate(id, op).forEach((node, value) -> out.add(new PermissionAttachmentInfo(node, value)));
        return out;
    }
}
