// Stand-in for the Paper API class org.bukkit.permissions.PermissionAttachmentInfo.
package org.bukkit.permissions;

/** One effective permission node of a permissible and its value. */
public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
