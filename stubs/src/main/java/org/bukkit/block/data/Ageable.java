// Stand-in for the Paper API interface org.bukkit.block.data.Ageable.
package org.bukkit.block.data;

/** Block data with a growth age (crops). */
public interface Ageable extends BlockData {

    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
