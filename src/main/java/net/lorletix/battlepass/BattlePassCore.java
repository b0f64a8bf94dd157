package net.lorletix.battlepass;

import java.util.logging.Logger;

import net.lorletix.battlepass.booster.BoosterService;
import net.lorletix.battlepass.challenge.ChallengeService;
import net.lorletix.battlepass.core.config.ConfigService;
import net.lorletix.battlepass.core.diag.ErrorReporter;
import net.lorletix.battlepass.core.gui.TextInput;
import net.lorletix.battlepass.core.storage.Database;
import net.lorletix.battlepass.core.storage.MetaStore;
import net.lorletix.battlepass.core.sync.SyncBus;
import net.lorletix.battlepass.core.task.Scheduler;
import net.lorletix.battlepass.core.text.MessageService;
import net.lorletix.battlepass.integration.CrateBridge;
import net.lorletix.battlepass.integration.EconomyBridge;
import net.lorletix.battlepass.integration.HologramBridge;
import net.lorletix.battlepass.integration.ItemsBridge;
import net.lorletix.battlepass.integration.MobsBridge;
import net.lorletix.battlepass.integration.PermissionBridge;
import net.lorletix.battlepass.integration.PlaceholderService;
import net.lorletix.battlepass.integration.RegionBridge;
import net.lorletix.battlepass.integration.SkyBlockBridge;
import net.lorletix.battlepass.integration.SuiteBridge;
import net.lorletix.battlepass.integration.SuiteEventBridge;
import net.lorletix.battlepass.leaderboard.LeaderboardService;
import net.lorletix.battlepass.license.LicenseService;
import net.lorletix.battlepass.notify.NotificationService;
import net.lorletix.battlepass.notify.RecapService;
import net.lorletix.battlepass.objective.ObjectiveBus;
import net.lorletix.battlepass.objective.PlacedBlocks;
import net.lorletix.battlepass.objective.StatisticTracker;
import net.lorletix.battlepass.progress.HistoryService;
import net.lorletix.battlepass.progress.MailboxService;
import net.lorletix.battlepass.progress.PassService;
import net.lorletix.battlepass.progress.StatsService;
import net.lorletix.battlepass.progress.StreakService;
import net.lorletix.battlepass.progress.WalletService;
import net.lorletix.battlepass.quest.QuestService;
import net.lorletix.battlepass.reward.RewardService;
import net.lorletix.battlepass.season.GiftService;
import net.lorletix.battlepass.season.SeasonService;
import net.lorletix.battlepass.season.SeasonWriter;
import net.lorletix.battlepass.season.TemplateService;
import net.lorletix.battlepass.shop.ShopService;
import net.lorletix.battlepass.team.TeamService;
import net.lorletix.battlepass.voucher.VoucherService;

import org.bukkit.plugin.Plugin;

/** Shared plugin state and the service objects the lifecycle stages wire together. */
public final class BattlePassCore {

    private final Plugin plugin;
    private final Logger logger;
    private final ConfigService configs;
    private final MessageService messages;
    private final Scheduler scheduler;
    private final ErrorReporter errors;
    private final Settings settings;
    private final TextInput input;

    // Built during startup, shared by every later service
    private Database database;
    private MetaStore meta;
    /**
     * This field is never assigned in this class except through sync(SyncBus), so it stays null
     * until a caller sets it.
     */
    private SyncBus sync;
    /**
     * This is built once in the constructor and is final, unlike the other bridges, which
     * buildServices assigns.
     */
    private final ItemsBridge items;
    private EconomyBridge economy;
    private PermissionBridge permissions;
    private CrateBridge crates;
    private RegionBridge regions;
    private SkyBlockBridge skyblock;
    private PlaceholderService placeholders;
    private SuiteBridge suite;
    private SuiteEventBridge suiteEvents;
    private HologramBridge holograms;
    private MobsBridge mobs;
    /**
     * This is assigned in the constructor rather than in buildServices, so it exists before the
     * database does.
     */
    private LicenseService licenses;
    private SeasonService seasons;
    private PassService passes;
    private QuestService quests;
    private RewardService rewards;
    private WalletService wallet;
    private StatsService stats;
    private HistoryService history;
    private MailboxService mailbox;
    private StreakService streaks;
    private BoosterService boosters;
    private ShopService shop;
    private ChallengeService challenges;
    private TeamService team;
    private LeaderboardService leaderboard;
    private NotificationService notifications;
    private RecapService recap;
    private VoucherService vouchers;
    private GiftService gifts;
    private SeasonWriter seasonWriter;
    private TemplateService templates;
    private ObjectiveBus objectives;
    private PlacedBlocks placed;
    private StatisticTracker statistics;
    /**
     * This holds 0 until startupMillis(long) sets it.
     */
    private long startupMillis;

    /**
     * Only the pieces that need no database are built here. Settings, TextInput, ItemsBridge and
     * LicenseService get this core before the constructor has finished, so when each of them is
     * built, any field assigned after it is still null.
     */
    public BattlePassCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(configs);
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(logger);
        // Settings is built after configs, messages, scheduler and errors, so it can read those
        // four but nothing below it.
        this.settings = new Settings(this);
        this.input = new TextInput(this);
        this.items = new ItemsBridge(this);
        this.licenses = new LicenseService(this);
    }

    /** Constructs the shared service objects once the database exists. */
    public void buildServices() {
        // MetaStore is the only object built here that takes the database directly rather than the
        // core.
        this.meta = new MetaStore(database);
        this.economy = new EconomyBridge(this);
        this.permissions = new PermissionBridge(this);
        this.crates = new CrateBridge(this);
        this.regions = new RegionBridge(this);
        this.skyblock = new SkyBlockBridge(this);
        this.placeholders = new PlaceholderService(this);
        this.history = new HistoryService(this);
        this.stats = new StatsService(this);
        this.wallet = new WalletService(this);
        this.mailbox = new MailboxService(this);
        this.rewards = new RewardService(this);
        this.seasons = new SeasonService(this);
        this.passes = new PassService(this);
        this.quests = new QuestService(this);
        this.streaks = new StreakService(this);
        this.boosters = new BoosterService(this);
        this.shop = new ShopService(this);
        this.challenges = new ChallengeService(this);
        this.team = new TeamService(this);
        this.leaderboard = new LeaderboardService(this);
        this.notifications = new NotificationService(this);
        this.recap = new RecapService(this);
        this.placed = new PlacedBlocks(this);
        this.objectives = new ObjectiveBus(this);
        this.statistics = new StatisticTracker(this);
        this.vouchers = new VoucherService(this);
        this.gifts = new GiftService(this);
        this.seasonWriter = new SeasonWriter(this);
        this.templates = new TemplateService(this);
        this.holograms = new HologramBridge(this);
        this.mobs = new MobsBridge(this);
        this.suite = new SuiteBridge(this);
        this.suiteEvents = new SuiteEventBridge(this);
    }

    /** Loads templates, rewards, vouchers, seasons, quests, boosters, shop and challenges, then refreshes the leaderboard. */
    public void loadContent() {
        templates.load();
        rewards.load();
        vouchers.load();
        seasons.load();
        quests.load();
        boosters.load();
        shop.load();
        challenges.load();
        leaderboard.refresh();
    }

    public Plugin plugin() { return plugin; }
    public Logger logger() { return logger; }
    /**
     * The version is read from the plugin's metadata on each call, not cached.
     */
    public String version() { return plugin.getPluginMeta().getVersion(); }

    public ConfigService configs() { return configs; }
    public MessageService messages() { return messages; }
    public Scheduler scheduler() { return scheduler; }
    public ErrorReporter errors() { return errors; }
    public Settings settings() { return settings; }
    public TextInput input() { return input; }

    /**
     * This returns null until database(Database) is called. It is a plain setter with no check, so
     * a second call replaces the value but does not rebuild meta.
     */
    public Database database() { return database; }
    public void database(Database value) { this.database = value; }

    /**
     * This returns null until buildServices runs. The same holds for every getter below whose
     * field is assigned there.
     */
    public MetaStore meta() { return meta; }
    public SyncBus sync() { return sync; }
    public void sync(SyncBus value) { this.sync = value; }

    public ItemsBridge items() { return items; }
    public EconomyBridge economy() { return economy; }
    public PermissionBridge permissions() { return permissions; }
    public CrateBridge crates() { return crates; }
    public RegionBridge regions() { return regions; }
    public SkyBlockBridge skyblock() { return skyblock; }
    public PlaceholderService placeholders() { return placeholders; }
    public SuiteBridge suite() { return suite; }
    public SuiteEventBridge suiteEvents() { return suiteEvents; }
    public HologramBridge holograms() { return holograms; }
    public MobsBridge mobs() { return mobs; }
    public LicenseService licenses() { return licenses; }
    public SeasonService seasons() { return seasons; }
    public PassService passes() { return passes; }
    public QuestService quests() { return quests; }
    public RewardService rewards() { return rewards; }
    public WalletService wallet() { return wallet; }
    public StatsService stats() { return stats; }
    public HistoryService history() { return history; }
    public MailboxService mailbox() { return mailbox; }
    public StreakService streaks() { return streaks; }
    public BoosterService boosters() { return boosters; }
    public ShopService shop() { return shop; }
    public ChallengeService challenges() { return challenges; }
    public TeamService team() { return team; }
    public LeaderboardService leaderboard() { return leaderboard; }
    public NotificationService notifications() { return notifications; }
    public RecapService recap() { return recap; }
    public VoucherService vouchers() { return vouchers; }
    public GiftService gifts() { return gifts; }
    public SeasonWriter seasonWriter() { return seasonWriter; }
    public TemplateService templates() { return templates; }
    public ObjectiveBus objectives() { return objectives; }
    public PlacedBlocks placed() { return placed; }
    public StatisticTracker statistics() { return statistics; }

    public long startupMillis() { return startupMillis; }
    public void startupMillis(long value) { this.startupMillis = value; }
}
