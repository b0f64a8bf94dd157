// Stand-in server part: Paper's CraftBlockData (plain, or Ageable for the crops).
package standin.server;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;

/** Block data: the material, and an age for the blocks that grow. */
public class StandInBlockData implements BlockData {

    /** Maximum ages of the vanilla blocks that are Ageable. */
    private static final Map<String, Integer> MAX_AGE = Map.ofEntries(
            Map.entry("WHEAT", 7), Map.entry("CARROTS", 7), Map.entry("POTATOES", 7), Map.entry("BEETROOTS", 3),
            Map.entry("NETHER_WART", 3), Map.entry("COCOA", 2), Map.entry("SWEET_BERRY_BUSH", 3),
            Map.entry("MELON_STEM", 7), Map.entry("PUMPKIN_STEM", 7), Map.entry("TORCHFLOWER_CROP", 1),
            Map.entry("PITCHER_CROP", 4), Map.entry("CACTUS", 15), Map.entry("SUGAR_CANE", 15),
            Map.entry("KELP", 25), Map.entry("BAMBOO", 1), Map.entry("CHORUS_FLOWER", 5), Map.entry("FROSTED_ICE", 3));

    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    static BlockData of(Material material) {
        Integer max = MAX_AGE.get(material.name());
        // Any material outside the table gets plain block data in this stub, so data that Paper
        // gives as Directional, Waterlogged or another subtype implements none of them here.
        return max == null ? new StandInBlockData(material) : new Age(material, max);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    /** A growing block's data. */
    static final class Age extends StandInBlockData implements Ageable {

        private final int max;
        private int age;

        Age(Material material, int max) {
            super(material);
            this.max = max;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > max) {
                throw new IllegalArgumentException("age " + age + " outside 0.." + max);
            }
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return max;
        }
    }
}
