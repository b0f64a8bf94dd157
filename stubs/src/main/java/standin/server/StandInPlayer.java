// Stand-in server part: Paper's CraftPlayer (an online player, its client replaced by a record of what it receives).
package standin.server;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;

import org.bukkit.GameMode;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

import standin.item.StandInInventory;
import standin.item.StandInPlayerInventory;

/**
 * One session of a player. Chat, action bar, titles, boss bars, sounds, effects and experience it receives are
 * kept as lines (drain()). Its data (location, inventory, statistics, experience, locale) outlives the session.
 */
public final class StandInPlayer extends StandInLiving implements Player {

    private final PlayerData data;
    private final StandInPlayerInventory inventory;
    private final Inbox inbox = new Inbox();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private StandInView view;
    private StandInView closing;
    private StandInView ownView;
    private ItemStack cursor;
    private int recordedLevel;

    StandInPlayer(StandInServer server, PlayerData data) {
        super(server, EntityType.PLAYER, data.id, data.location);
        this.data = data;
        this.inventory = new StandInPlayerInventory(this);
        if (data.contents != null) {
            inventory.setContents(data.contents);
        }
        this.recordedLevel = data.level;
    }

    /** Saves what outlives the session. */
    void save() {
        data.location = getLocation();
        data.contents = inventory.getContents();
    }

    // ===== what the player received =====

    /** Lines received since the last drain. */
    public List<String> drain() {
        return inbox.drain();
    }

    /** The boss bars shown now. */
    public synchronized Set<BossBar> bossBars() {
        return new LinkedHashSet<>(bossBars);
    }

    @Override
    public void sendMessage(Component message) {
        inbox.chat(message);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        inbox.chat(message);
    }

    @Override
    public void sendActionBar(Component message) {
        inbox.actionBar(message);
    }

    @Override
    public void showTitle(Title title) {
        inbox.title(title);
    }

    @Override
    public <T> void sendTitlePart(TitlePart<T> part, T value) {
        if (part == TitlePart.TITLE) {
            inbox.add("[title] " + Inbox.plain((Component) value) + " | ");
        } else if (part == TitlePart.SUBTITLE) {
            inbox.add("[title]  | " + Inbox.plain((Component) value));
        }
    }

    @Override
    public synchronized void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) {
            inbox.bossBar(bar, true);
        }
    }

    @Override
    public synchronized void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) {
            inbox.bossBar(bar, false);
        }
    }

    @Override
    public void playSound(Sound sound) {
        inbox.sound(sound);
    }

    @Override
    public void playSound(Sound sound, double x, double y, double z) {
        inbox.sound(sound);
    }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) {
        inbox.sound(sound);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // The effect is only recorded as a line in this stub and is never applied, unlike Paper.
        inbox.add("[effect] " + effect.getType().getKey().getKey() + " " + effect.getDuration() / 20 + "s level "
                + (effect.getAmplifier() + 1));
        return true;
    }

    // ===== identity, locale, permissions =====

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public Locale locale() {
        return data.locale;
    }

    /** Stand-in control: the client's language. */
    public void setLocale(Locale locale) {
        data.locale = locale;
    }

    @Override
    public boolean isOp() {
        return server.permissions().isOp(getUniqueId());
    }

    @Override
    public boolean isOnline() {
        return isValid();
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(getUniqueId());
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    // ===== game mode, statistics, experience =====

    @Override
    public GameMode getGameMode() {
        // Always survival in this stub, whatever mode Paper would report for the player.
        return GameMode.SURVIVAL;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        if (statistic.getType() != Statistic.Type.UNTYPED) {
            throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        }
        return data.statistics.getOrDefault(statistic, 0);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        if (newValue < 0) {
            throw new IllegalArgumentException("Value must be greater than or equal to 0");
        }
        getStatistic(statistic);
        data.statistics.put(statistic, newValue);
    }

    @Override
    public void incrementStatistic(Statistic statistic, int amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be greater than 0");
        }
        setStatistic(statistic, getStatistic(statistic) + amount);
    }

    /** Experience points to go from a level to the next, as vanilla counts them. */
    private static int expToNext(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public void giveExp(int amount) {
        data.expPoints += amount;
        while (data.expPoints >= expToNext(data.level)) {
            data.expPoints -= expToNext(data.level);
            data.level++;
        }
        data.expPoints = Math.max(0, data.expPoints);
        inbox.add("[exp] +" + amount + " (level " + data.level + ")");
    }

    @Override
    public void giveExpLevels(int amount) {
        data.level = Math.max(0, data.level + amount);
        inbox.add("[levels] +" + amount + " (level " + data.level + ")");
    }

    @Override
    public int getLevel() {
        return data.level;
    }

    /** The level the last tick saw; the server fires PlayerLevelChangeEvent when it moved. */
    int recordedLevel(int now) {
        int before = recordedLevel;
        recordedLevel = now;
        return before;
    }

    void addTicks(long ticks) {
        int t = (int) Math.min(Integer.MAX_VALUE, ticks);
        for (Statistic s : new Statistic[] {Statistic.PLAY_ONE_MINUTE, Statistic.TOTAL_WORLD_TIME,
                Statistic.TIME_SINCE_DEATH, Statistic.TIME_SINCE_REST}) {
            data.statistics.merge(s, t, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
        }
    }

    // ===== inventory and views =====

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    ItemStack cursor() {
        return cursor;
    }

    void cursor(ItemStack item) {
        this.cursor = item == null || item.isEmpty() ? null : item;
    }

    /** The view opened through openInventory, or null. */
    public StandInView openView() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (view != null && closing != view) {
            closeInventory();
        }
        Component title = top instanceof StandInInventory si ? si.title() : Component.text("Chest");
        StandInView opened = new StandInView(this, top, title);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        view = opened;
        top.getViewers().add(this);
        return opened;
    }

    @Override
    public InventoryView getOpenInventory() {
        if (view != null) {
            return view;
        }
        if (ownView == null) {
            ownView = new StandInView(this, new StandInInventory(this, 5, Component.text("Crafting")),
                    Component.text("Crafting"));
        }
        return ownView;
    }

    @Override
    public void closeInventory() {
        StandInView current = view;
        if (current == null || closing == current) {
            return;
        }
        closing = current;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(current));
        } finally {
            closing = null;
        }
        current.getTopInventory().getViewers().remove(this);
        if (view == current) {
            view = null;
        }
        if (cursor != null) {
            ItemStack back = cursor;
            cursor = null;
            for (Map.Entry<Integer, ItemStack> left : inventory.addItem(back).entrySet()) {
                getWorld().dropItemNaturally(getLocation(), left.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + getName() + "}";
    }
}
