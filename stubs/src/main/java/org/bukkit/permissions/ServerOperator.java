// Stand-in for the Paper API interface org.bukkit.permissions.ServerOperator.
package org.bukkit.permissions;

/** Something that may be a server operator. */
public interface ServerOperator {

    boolean isOp();
}
