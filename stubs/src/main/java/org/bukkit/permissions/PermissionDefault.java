// Stand-in for the Paper API enum org.bukkit.permissions.PermissionDefault.
package org.bukkit.permissions;

import java.util.Locale;

/** Who holds a declared permission by default (plugin.yml "default:"). */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads plugin.yml spellings (true, false, op, isop, notop, !op...); null when unknown. */
    public static PermissionDefault getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (key) {
            // Bukkit itself accepts only "true" and "false", not "t" or "f".
            case "t", "true" -> TRUE;
            case "f", "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
