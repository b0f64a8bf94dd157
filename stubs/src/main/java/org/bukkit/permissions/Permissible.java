// Stand-in for the Paper API interface org.bukkit.permissions.Permissible.
package org.bukkit.permissions;

import java.util.Set;

/** Something that holds permissions. */
public interface Permissible extends ServerOperator {

    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
