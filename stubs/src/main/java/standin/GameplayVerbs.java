// Stand-in runner part: the gameplay verbs (break, place, kill, craft...), each firing the Paper event a player's action fires.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.raid.RaidFinishEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

import standin.item.StandInCraftingInventory;
import standin.item.StandInInventory;
import standin.server.StandInLiving;
import standin.server.StandInPlayer;
import standin.server.StandInServer;
import standin.server.StandInWorld;

/**
 * Gameplay actions, each firing the event Paper fires for it; {@code <name>} is an online player. Blocks are the one
 * in front of the player (x + 1), mobs appear there too; a block placed there with {@code place} counts as placed by the
 * player until a {@code break} there, whatever material that break names.
 *
 * <p>{@code break <name> <material> [silk] [young]}, {@code place <name> <material>}, {@code fill <name> <fluid>},
 * {@code empty <name> <bucket>}, {@code kill <name> <entity type|player> [spawner]}, {@code death <name>},
 * {@code breed|tame <name> <entity type>}, {@code shear <name>}, {@code damage <name> <entity type> <hp> [arrow]},
 * {@code hurt <name> <hp>}, {@code cure <name>}, {@code craft|smelt <name> <material> [n]},
 * {@code enchant <name> <material> <enchantment> [level]}, {@code eat <name> <material>},
 * {@code pickup|drop <name> <material> [n]}, {@code fish <name> <material>}, {@code brew <name> <potion> [n]},
 * {@code open <name> <container>}, {@code anvil|repair|grindstone|smith <name> <material>},
 * {@code trade <name> <material> [n]}, {@code firework <name>},
 * {@code walk|sprint|swim|fly|glide|boat|minecart|horse <name> <blocks>}, {@code jump <name> [n]},
 * {@code playtime <name> <minutes>} (these three change the statistics, reported on the plugin's next statistics
 * tick), {@code look <name>}, {@code move <name> <x> <y> <z> [biome]}, {@code world <name> <world>},
 * {@code portal <name> nether|end|gateway}, {@code sleep <name>}, {@code level <name> <level>},
 * {@code advancement <name> <key>}, {@code raid <name> [name...]}, {@code use <name> [slot]} (a right click in the air
 * with the item in hand, or with the stack of that inventory slot swapped into the hand first). Commands and chat are
 * the runner's own verbs.</p>
 */
public final class GameplayVerbs {

    /** Distance verbs and the statistic each one grows (centimetres). */
    private static final Map<String, Statistic> DISTANCES = Map.of(
            "walk", Statistic.WALK_ONE_CM, "sprint", Statistic.SPRINT_ONE_CM, "swim", Statistic.SWIM_ONE_CM,
            "fly", Statistic.FLY_ONE_CM, "glide", Statistic.AVIATE_ONE_CM, "boat", Statistic.BOAT_ONE_CM,
            "minecart", Statistic.MINECART_ONE_CM, "horse", Statistic.HORSE_ONE_CM);

    private GameplayVerbs() {
    }

    /** Runs a gameplay verb with its arguments; false when the verb is not one of them. */
    public static boolean run(String verb, String[] args) {
        String v = verb.toLowerCase(Locale.ROOT);
        if (DISTANCES.containsKey(v)) {
            StandInPlayer p = player(args, v + " <name> <blocks>");
            // The distance statistics count centimetres, so the blocks are scaled by 100 and
            // rounded: 2.5 becomes 250. In the game they grow as the player moves; here they are
            // added in one step and no PlayerMoveEvent fires.
            int cm = (int) Math.round(Double.parseDouble(need(args, 1, v + " <name> <blocks>")) * 100);
            p.incrementStatistic(DISTANCES.get(v), cm);
            say(p.getName() + " " + DISTANCES.get(v) + " +" + cm + " (reported on the next statistics tick)");
            return true;
        }
        switch (v) {
            case "break" -> breakBlock(args);
            case "place" -> {
                StandInPlayer p = player(args, "place <name> <material>");
                Material type = material(need(args, 1, "place <name> <material>"));
                Block block = front(p);
                Material before = block.getType();
                block.setType(type);
                boolean done = fire(new BlockPlaceEvent(block, p));
                if (!done) block.setType(before);
                say(p.getName() + (done ? " placed " : " could not place ") + type + at(block));
            }
            case "fill" -> {
                StandInPlayer p = player(args, "fill <name> <fluid>");
                Material fluid = material(need(args, 1, "fill <name> <fluid>"));
                Material bucket = Material.matchMaterial(fluid.name() + "_BUCKET");
                Block block = front(p);
                block.setType(fluid);
                boolean done = fire(new PlayerBucketFillEvent(p, block,
                        new ItemStack(bucket == null ? Material.BUCKET : bucket)));
                if (done) block.setType(Material.AIR);
                say(p.getName() + (done ? " filled a bucket with " : " could not fill a bucket with ") + fluid);
            }
            case "empty" -> {
                StandInPlayer p = player(args, "empty <name> <bucket>");
                Material bucket = material(need(args, 1, "empty <name> <bucket>"));
                boolean done = fire(new PlayerBucketEmptyEvent(p, front(p), bucket));
                say(p.getName() + (done ? " emptied " : " could not empty ") + bucket);
            }
            case "kill" -> kill(args);
            case "death" -> {
                StandInPlayer p = player(args, "death <name>");
                p.setKiller(null);
                fire(new PlayerDeathEvent(p));
                say(p.getName() + " died");
            }
            case "breed", "tame" -> {
                String usage = v + " <name> <entity type>";
                StandInPlayer p = player(args, usage);
                LivingEntity animal = living(spawn(p, entityType(need(args, 1, usage))));
                boolean done = fire(v.equals("breed") ? new EntityBreedEvent(animal, p) : new EntityTameEvent(animal, p));
                say(p.getName() + (done ? (v.equals("breed") ? " bred a " : " tamed a ") : " could not " + v + " a ")
                        + animal.getType());
            }
            case "shear" -> {
                StandInPlayer p = player(args, "shear <name>");
                Entity sheep = spawn(p, EntityType.SHEEP);
                boolean done = fire(new PlayerShearEntityEvent(p, sheep));
                say(p.getName() + (done ? " sheared a sheep" : " could not shear a sheep"));
            }
            case "damage" -> {
                String usage = "damage <name> <entity type> <hp> [arrow]";
                StandInPlayer p = player(args, usage);
                Entity victim = spawn(p, entityType(need(args, 1, usage)));
                double hp = Double.parseDouble(need(args, 2, usage));
                Entity damager = p;
                if (args.length > 3 && args[3].equalsIgnoreCase("arrow")) {
                    Projectile arrow = (Projectile) spawn(p, EntityType.ARROW);
                    arrow.setShooter(p);
                    damager = arrow;
                }
                boolean done = fire(new EntityDamageByEntityEvent(damager, victim, hp));
                if (damager != p) damager.remove();
                victim.remove();
                say(p.getName() + (done ? " dealt " : " could not deal ") + hp + " damage to a " + victim.getType());
            }
            case "hurt" -> {
                StandInPlayer p = player(args, "hurt <name> <hp>");
                double hp = Double.parseDouble(need(args, 1, "hurt <name> <hp>"));
                boolean done = fire(new EntityDamageEvent(p, hp));
                say(p.getName() + (done ? " took " : " did not take ") + hp + " damage");
            }
            case "cure" -> {
                StandInPlayer p = player(args, "cure <name>");
                ZombieVillager zombie = (ZombieVillager) spawn(p, EntityType.ZOMBIE_VILLAGER);
                zombie.setConversionPlayer(p);
                boolean done = fire(new EntityTransformEvent(zombie, EntityTransformEvent.TransformReason.CURED));
                zombie.remove();
                say(p.getName() + (done ? " cured a zombie villager" : " could not cure a zombie villager"));
            }
            case "craft" -> {
                String usage = "craft <name> <material> [n]";
                StandInPlayer p = player(args, usage);
                ItemStack result = new ItemStack(material(need(args, 1, usage)), count(args, 2));
                StandInCraftingInventory grid = new StandInCraftingInventory(p);
                grid.setResult(result);
                InventoryView view = p.openInventory(grid);
                // Only the result sits in the grid, so unlike a real craft no ingredients are used
                // up. The result reaches the player's inventory only when no listener cancelled
                // the click.
                boolean done = fire(new CraftItemEvent(view, InventoryType.SlotType.RESULT, 0, ClickType.LEFT,
                        InventoryAction.PICKUP_ALL));
                p.closeInventory();
                if (done) p.getInventory().addItem(result);
                say(p.getName() + (done ? " crafted " : " could not craft ") + describe(result));
            }
            case "smelt" -> {
                String usage = "smelt <name> <material> [n]";
                StandInPlayer p = player(args, usage);
                Material type = material(need(args, 1, usage));
                int n = count(args, 2);
                Block furnace = front(p);
                furnace.setType(Material.FURNACE);
                fire(new FurnaceExtractEvent(p, furnace, type, n));
                p.getInventory().addItem(new ItemStack(type, n));
                say(p.getName() + " took " + n + " " + type + " out of a furnace");
            }
            case "enchant" -> {
                String usage = "enchant <name> <material> <enchantment> [level]";
                StandInPlayer p = player(args, usage);
                ItemStack item = new ItemStack(material(need(args, 1, usage)));
                String name = need(args, 2, usage).toLowerCase(Locale.ROOT);
                Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(name));
                if (enchantment == null) throw new IllegalArgumentException("unknown enchantment " + name);
                Block table = front(p);
                table.setType(Material.ENCHANTING_TABLE);
                int level = args.length > 3 ? Integer.parseInt(args[3]) : 1;
                boolean done = fire(new EnchantItemEvent(p, table, item, Map.of(enchantment, level)));
                say(p.getName() + (done ? " enchanted " : " could not enchant ") + item.getType() + " with " + name
                        + " " + level);
            }
            case "eat" -> {
                StandInPlayer p = player(args, "eat <name> <material>");
                ItemStack food = new ItemStack(material(need(args, 1, "eat <name> <material>")));
                boolean done = fire(new PlayerItemConsumeEvent(p, food));
                say(p.getName() + (done ? " consumed " : " could not consume ") + food.getType());
            }
            case "pickup", "fish" -> {
                String usage = v + " <name> <material>" + (v.equals("pickup") ? " [n]" : "");
                StandInPlayer p = player(args, usage);
                ItemStack stack = new ItemStack(material(need(args, 1, usage)), v.equals("pickup") ? count(args, 2) : 1);
                StandInWorld world = (StandInWorld) p.getWorld();
                Item item = world.dropItemNaturally(front(p).getLocation(), stack);
                world.drainNotes(); // the item is only there to be taken
                boolean done = fire(v.equals("pickup") ? new EntityPickupItemEvent(p, item)
                        : new PlayerFishEvent(p, item, PlayerFishEvent.State.CAUGHT_FISH));
                item.remove();
                if (done) p.getInventory().addItem(stack);
                say(p.getName() + (done ? (v.equals("pickup") ? " picked up " : " caught ")
                        : " could not take ") + describe(stack));
            }
            case "drop" -> {
                String usage = "drop <name> <material> [n]";
                StandInPlayer p = player(args, usage);
                ItemStack stack = new ItemStack(material(need(args, 1, usage)), count(args, 2));
                Item item = p.getWorld().dropItemNaturally(p.getLocation(), stack);
                boolean done = fire(new PlayerDropItemEvent(p, item));
                if (!done) item.remove();
                // a drop leaves the inventory, as on Paper
                for (int i = 0, left = stack.getAmount(); done && left > 0 && i < 36; i++) {
                    // Paper drops from a single slot; here the count is taken across the 36 main
                    // slots in order. Dropping 10 with stacks of 4 and 64 empties the first and
                    // leaves 58 in the second. If the inventory holds fewer, the rest is simply
                    // not taken.
                    ItemStack slot = p.getInventory().getItem(i);
                    if (slot == null || slot.getType() != stack.getType()) continue;
                    int taken = Math.min(left, slot.getAmount());
                    left -= taken;
                    p.getInventory().setItem(i, taken == slot.getAmount() ? null : new ItemStack(slot.getType(), slot.getAmount() - taken));
                }
                say(p.getName() + (done ? " dropped " : " could not drop ") + describe(stack));
            }
            case "brew" -> {
                String usage = "brew <name> <potion> [n]";
                StandInPlayer p = player(args, usage);
                Material potion = material(need(args, 1, usage));
                Block stand = front(p);
                stand.setType(Material.BREWING_STAND);
                open(p, stand, InventoryType.BREWING);
                List<ItemStack> results = new ArrayList<>();
                // A brewing stand holds three bottles, so the count is capped there: a count of 5
                // yields three results, and no count yields one.
                for (int i = 0; i < Math.min(3, count(args, 2)); i++) results.add(new ItemStack(potion));
                boolean done = fire(new BrewEvent(stand, results));
                say(p.getName() + "'s brewing stand " + (done ? "brewed " : "did not brew ") + results.size()
                        + " " + potion);
            }
            case "open" -> {
                StandInPlayer p = player(args, "open <name> <container>");
                Block block = front(p);
                block.setType(material(need(args, 1, "open <name> <container>")));
                boolean done = open(p, block, InventoryType.CHEST);
                say(p.getName() + (done ? " opened " : " could not open ") + block.getType());
            }
            case "anvil", "repair" -> {
                StandInPlayer p = player(args, v + " <name> <material>");
                Material type = material(need(args, 1, v + " <name> <material>"));
                ItemStack input = new ItemStack(type);
                if (v.equals("repair")) {
                    Damageable worn = (Damageable) input.getItemMeta();
                    worn.setDamage(100);
                    input.setItemMeta(worn);
                }
                takeResult(p, InventoryType.ANVIL, 2, input, new ItemStack(type), v.equals("repair") ? "repaired" : "used an anvil on");
            }
            case "grindstone" -> {
                StandInPlayer p = player(args, "grindstone <name> <material>");
                ItemStack item = new ItemStack(material(need(args, 1, "grindstone <name> <material>")));
                takeResult(p, InventoryType.GRINDSTONE, 2, item.clone(), item, "used a grindstone on");
            }
            case "smith" -> {
                StandInPlayer p = player(args, "smith <name> <material>");
                ItemStack item = new ItemStack(material(need(args, 1, "smith <name> <material>")));
                takeResult(p, InventoryType.SMITHING, 3, null, item, "smithed");
            }
            case "trade" -> {
                StandInPlayer p = player(args, "trade <name> <material> [n]");
                ItemStack item = new ItemStack(material(need(args, 1, "trade <name> <material> [n]")), count(args, 2));
                takeResult(p, InventoryType.MERCHANT, 2, new ItemStack(Material.EMERALD), item, "traded for");
            }
            case "firework" -> {
                StandInPlayer p = player(args, "firework <name>");
                Firework firework = (Firework) p.getWorld().spawnEntity(front(p).getLocation(), EntityType.FIREWORK_ROCKET);
                firework.setShooter(p);
                boolean done = fire(new ProjectileLaunchEvent(firework));
                // The rocket explodes at once on launch rather than flying first. A cancelled
                // launch removes it without an explosion.
                if (done) firework.detonate();
                else firework.remove();
                say(p.getName() + (done ? " launched a firework" : " could not launch a firework"));
            }
            case "jump" -> {
                StandInPlayer p = player(args, "jump <name> [n]");
                int n = count(args, 1);
                // JUMP grows by n in one step, with no movement event, unlike real jumps.
                p.incrementStatistic(Statistic.JUMP, n);
                say(p.getName() + " JUMP +" + n + " (reported on the next statistics tick)");
            }
            case "playtime" -> {
                StandInPlayer p = player(args, "playtime <name> <minutes>");
                int minutes = Integer.parseInt(need(args, 1, "playtime <name> <minutes>"));
                // PLAY_ONE_MINUTE counts ticks despite its name, 20 a second, so a minute is 1200:
                // playtime 5 adds 6000.
                p.incrementStatistic(Statistic.PLAY_ONE_MINUTE, minutes * 1200);
                say(p.getName() + " PLAY_ONE_MINUTE +" + minutes * 1200 + " (reported on the next statistics tick)");
            }
            case "use" -> {
                StandInPlayer p = player(args, "use <name> [slot]");
                if (args.length > 1) { // the stack of that slot swapped into the hand first
                    PlayerInventory inventory = p.getInventory();
                    int slot = Integer.parseInt(args[1]);
                    ItemStack other = inventory.getItem(slot);
                    inventory.setItem(slot, inventory.getItem(0));
                    inventory.setItem(0, other);
                }
                ItemStack held = p.getInventory().getItemInMainHand();
                say(p.getName() + " right-clicks with "
                        + (held.isEmpty() ? "an empty hand" : StandInServer.describe(held)));
                fire(new org.bukkit.event.player.PlayerInteractEvent(p, org.bukkit.event.block.Action.RIGHT_CLICK_AIR,
                        held.isEmpty() ? null : held, null, org.bukkit.inventory.EquipmentSlot.HAND));
            }
            case "look" -> {
                StandInPlayer p = player(args, "look <name>");
                Location from = p.getLocation();
                Location to = new Location(from.getWorld(), from.getX(), from.getY(), from.getZ(),
                        (from.getYaw() + 90) % 360, from.getPitch());
                // Paper also fires PlayerMoveEvent for a head turn; here the yaw only turns by 90
                // degrees, so 350 becomes 80. The turn is kept only when the event is not
                // cancelled.
                if (fire(new PlayerMoveEvent(p, from, to))) p.teleport(to);
                say(p.getName() + " looks around");
            }
            case "move" -> {
                String usage = "move <name> <x> <y> <z> [biome]";
                StandInPlayer p = player(args, usage);
                Location from = p.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(need(args, 1, usage)),
                        Double.parseDouble(need(args, 2, usage)), Double.parseDouble(need(args, 3, usage)),
                        from.getYaw(), from.getPitch());
                // The biome is set on the target block before the event, so it stays changed even
                // when the move is cancelled.
                if (args.length > 4) to.getBlock().setBiome(Biome.valueOf(args[4].toUpperCase(Locale.ROOT)));
                boolean done = fire(new PlayerMoveEvent(p, from, to));
                if (done) p.teleport(to);
                say(p.getName() + (done ? " moved to " : " could not move to ") + coords(to.getBlock()));
            }
            case "world" -> {
                StandInPlayer p = player(args, "world <name> <world>");
                World world = world(need(args, 1, "world <name> <world>"));
                p.teleport(world.getSpawnLocation());
                fire(new PlayerChangedWorldEvent(p));
                say(p.getName() + " is now in " + world.getName());
            }
            case "portal" -> portal(args);
            case "sleep" -> {
                StandInPlayer p = player(args, "sleep <name>");
                boolean done = fire(new PlayerBedEnterEvent(p, PlayerBedEnterEvent.BedEnterResult.OK));
                say(p.getName() + (done ? " went to bed" : " could not go to bed"));
            }
            case "level" -> {
                StandInPlayer p = player(args, "level <name> <level>");
                int level = Integer.parseInt(need(args, 1, "level <name> <level>"));
                p.giveExpLevels(level - p.getLevel());
                server().tick(1); // the server notices the change on its tick and fires PlayerLevelChangeEvent
                say(p.getName() + " is level " + p.getLevel());
            }
            case "advancement" -> {
                StandInPlayer p = player(args, "advancement <name> <key>");
                String raw = need(args, 1, "advancement <name> <key>").toLowerCase(Locale.ROOT);
                NamespacedKey key = raw.contains(":") ? NamespacedKey.fromString(raw) : NamespacedKey.minecraft(raw);
                fire(new PlayerAdvancementDoneEvent(p, () -> key));
                say(p.getName() + " completed the advancement " + key);
            }
            case "raid" -> {
                List<Player> winners = new ArrayList<>();
                // With no arguments the loop still runs once, so index 0 raises the usage error
                // instead of firing a raid with no winners.
                for (int i = 0; i < Math.max(1, args.length); i++) winners.add(player(args, i, "raid <name> [name...]"));
                fire(new RaidFinishEvent(winners));
                say("raid won by " + winners.stream().map(Player::getName).toList());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void breakBlock(String[] args) {
        String usage = "break <name> <material> [silk] [young]";
        StandInPlayer p = player(args, usage);
        Material type = material(need(args, 1, usage));
        List<String> flags = List.of(args).subList(2, args.length);
        boolean silk = flags.contains("silk");
        Block block = front(p);
        block.setType(type);
        if (block.getBlockData() instanceof Ageable crop) {
            crop.setAge(flags.contains("young") ? 0 : crop.getMaximumAge());
            block.setBlockData(crop);
        }
        // The tool for this break only: a diamond pickaxe, with silk touch if asked; the hand is given back after.
        PlayerInventory inventory = p.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        ItemStack tool = new ItemStack(Material.DIAMOND_PICKAXE);
        if (silk) tool.addEnchantment(Enchantment.SILK_TOUCH, 1);
        inventory.setItemInMainHand(tool);
        boolean done;
        try {
            done = fire(new BlockBreakEvent(block, p));
        } finally {
            inventory.setItemInMainHand(held);
        }
        // After an uncancelled break Paper also drops the block's items; here the block only
        // becomes air, so nothing drops.
        if (done) block.setType(Material.AIR);
        say(p.getName() + (done ? " broke " : " could not break ") + type + at(block) + (silk ? " with silk touch" : ""));
    }

    private static void kill(String[] args) {
        String usage = "kill <name> <entity type|player> [spawner]";
        StandInPlayer p = player(args, usage);
        String what = need(args, 1, usage);
        StandInPlayer victim = server().player(what);
        if (victim != null) {
            victim.setKiller(p);
            // The killer is set only for this event and cleared after it, so a later death of the
            // same player does not carry over this killer.
            fire(new PlayerDeathEvent(victim));
            victim.setKiller(null);
            say(p.getName() + " killed " + victim.getName());
            return;
        }
        boolean spawner = args.length > 2 && args[2].equalsIgnoreCase("spawner");
        StandInLiving mob = living(spawn(p, entityType(what)));
        mob.setFromMobSpawner(spawner);
        mob.setKiller(p);
        fire(new EntityDeathEvent(mob));
        mob.remove();
        say(p.getName() + " killed a " + mob.getType() + (spawner ? " from a spawner" : ""));
    }

    private static void portal(String[] args) {
        String usage = "portal <name> nether|end|gateway";
        StandInPlayer p = player(args, usage);
        String kind = need(args, 1, usage).toLowerCase(Locale.ROOT);
        PlayerTeleportEvent.TeleportCause cause = switch (kind) {
            case "nether" -> PlayerTeleportEvent.TeleportCause.NETHER_PORTAL;
            case "end" -> PlayerTeleportEvent.TeleportCause.END_PORTAL;
            case "gateway" -> PlayerTeleportEvent.TeleportCause.END_GATEWAY;
            default -> throw new IllegalArgumentException("usage: " + usage);
        };
        Location from = p.getLocation();
        Location to = switch (kind) {
            case "nether" -> world("world_nether").getSpawnLocation();
            case "end" -> world("world_the_end").getSpawnLocation();
            default -> from.clone().add(100, 0, 0);
        };
        boolean done = fire(new PlayerPortalEvent(p, from, to, cause));
        if (done) {
            p.teleport(to);
            // A gateway keeps the player in the same world, 100 blocks along x, so only nether and
            // end trips fire PlayerChangedWorldEvent.
            if (to.getWorld() != from.getWorld()) fire(new PlayerChangedWorldEvent(p));
        }
        say(p.getName() + (done ? " went through the " : " could not go through the ") + cause + " to "
                + to.getWorld().getName());
    }

    /** Opens a block's inventory: the view, then InventoryOpenEvent; closed again at once. */
    private static boolean open(StandInPlayer p, Block block, InventoryType type) {
        StandInInventory inventory = new StandInInventory(null, type, type.getDefaultSize(),
                Component.text(block.getType().name()));
        inventory.location(block.getLocation());
        boolean done = fire(new InventoryOpenEvent(p.openInventory(inventory)));
        // The inventory is shut straight after the event, so it is open only while listeners
        // handle InventoryOpenEvent.
        p.closeInventory();
        return done;
    }

    /** Takes the result of a workstation (anvil, grindstone, smithing table, villager) with a click. */
    private static void takeResult(StandInPlayer p, InventoryType type, int resultSlot, ItemStack input,
                                   ItemStack result, String what) {
        StandInInventory station = new StandInInventory(null, type, type.getDefaultSize(),
                Component.text(type.name()));
        if (input != null) station.setItem(0, input);
        station.setItem(resultSlot, result);
        InventoryView view = p.openInventory(station);
        boolean done = fire(new InventoryClickEvent(view, InventoryType.SlotType.RESULT, resultSlot, ClickType.LEFT,
                InventoryAction.PICKUP_ALL));
        p.closeInventory();
        // As with crafting, the inputs in the station are not used up. The result is added to the
        // player's inventory only when the click went through.
        if (done) p.getInventory().addItem(result);
        say(p.getName() + (done ? " " + what + " " : " could not take ") + describe(result));
    }

    private static boolean fire(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        // Events that cannot be cancelled always count as done, so fire returns true for them and
        // a listener cannot refuse verbs such as world or advancement.
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    private static StandInServer server() {
        return (StandInServer) Bukkit.getServer();
    }

    private static World world(String name) {
        World world = Bukkit.getWorld(name);
        if (world != null) return world;
        return server().world(name);
    }

    private static StandInPlayer player(String[] args, String usage) {
        return player(args, 0, usage);
    }

    private static StandInPlayer player(String[] args, int index, String usage) {
        String name = need(args, index, usage);
        StandInPlayer p = server().player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static String need(String[] args, int index, String usage) {
        if (args.length <= index) throw new IllegalArgumentException("usage: " + usage);
        return args[index];
    }

    private static int count(String[] args, int index) {
        return args.length > index ? Integer.parseInt(args[index]) : 1;
    }

    private static Material material(String name) {
        Material type = Material.matchMaterial(name);
        if (type == null) throw new IllegalArgumentException("unknown material " + name);
        return type;
    }

    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown entity type " + name);
        }
    }

    /** The block in front of the player. */
    private static Block front(Player p) {
        Location at = p.getLocation();
        return p.getWorld().getBlockAt(at.getBlockX() + 1, at.getBlockY(), at.getBlockZ());
    }

    private static Entity spawn(Player p, EntityType type) {
        return p.getWorld().spawnEntity(front(p).getLocation(), type);
    }

    private static StandInLiving living(Entity entity) {
        if (entity instanceof StandInLiving living) return living;
        entity.remove();
        throw new IllegalArgumentException(entity.getType() + " is not a living entity");
    }

    private static String at(Block block) {
        return " at " + coords(block);
    }

    private static String coords(Block block) {
        return block.getX() + "," + block.getY() + "," + block.getZ();
    }

    private static String describe(ItemStack item) {
        return item.getType() + " x" + item.getAmount();
    }

    private static void say(String text) {
        System.out.println("[runner] " + text);
    }
}
