/*
 * Turns config lines of the form "kind: value" into Condition objects and evaluates lists of them
 * for a player and an optional location. parse splits each line into a kind, an optional "not-" or
 * "!" negation and a value, and build dispatches the kind to one of the condition types here.
 * Comparison and range wrap numeric checks, and the records and classes cover the other kinds.
 * Values are parsed once when the line is read, except chance, which reparses its value on each
 * test. all, firstUnmet and unmet evaluate a parsed list in order, and any exception a condition
 * throws counts as a failure.
 */
package net.lorletix.battlepass.condition;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.progress.PlayerPass;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Parses the declarative condition lines into {@link Condition} objects and
 * evaluates them.
 */
public final class Conditions {

	/**
	 * Private constructor; the class only holds static helpers and nested condition types.
	 */
	private Conditions() {
	}

	/** The lines a config holds, parsed. Unknown kinds are logged, not fatal. */
	public static List<Condition> parse(BattlePassCore core, List<String> lines, String context) {
		// Null lines or lines that parse to null are dropped, so the result holds only usable
		// conditions, in config order.
		List<Condition> out = new ArrayList<>();
		if (lines == null) {
			return out;
		}
		for (String line : lines) {
			Condition condition = parse(core, line, context);
			if (condition != null) {
				out.add(condition);
			}
		}
		return out;
	}

	public static Condition parse(BattlePassCore core, String line, String context) {
		if (line == null || line.isBlank()) {
			return null;
		}
		String text = line.trim();
		// Only the first colon separates kind from value, so values such as placeholders or region
		// names may contain further colons.
		int colon = text.indexOf(':');
		// A line without a colon is all kind with an empty value; for example "premium" builds
		// IsPremium with wanted = true.
		String kind = (colon < 0 ? text : text.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
		String value = colon < 0 ? "" : text.substring(colon + 1).trim();

		// Both prefixes are stripped before lookup, so "!perm: x" and "not-perm: x" resolve to the
		// same kind "perm" and are wrapped in Negated.
		boolean negate = kind.startsWith("not-") || kind.startsWith("!");
		if (negate) {
			kind = kind.startsWith("!") ? kind.substring(1) : kind.substring(4);
		}

		// The trimmed text, prefix included, is what each condition keeps as its raw line.
		Condition built = build(core, kind, value, text, context);
		if (built == null) {
			// Unknown kinds are logged with the caller's context and return null, which the list
			// overload and valid treat as "skip" or "invalid".
			core.logger().warning("[condition] " + context + ": unknown requirement '" + text
					+ "'. It will be ignored.");
			return null;
		}
		return negate ? new Negated(built) : built;
	}

	private static Condition build(BattlePassCore core, String kind, String value, String raw, String context) {
		// Several kinds share an implementation through aliases, such as "y"/"height" and
		// "money"/"balance"; the default null is how parse detects an unknown kind.
		return switch (kind) {
			case "permission", "perm" -> new Permission(raw, value);
			case "world" -> new InWorld(raw, split(value));
			case "gamemode", "mode" -> new InGameMode(raw, split(value));
			case "biome" -> new InBiome(raw, split(value));
			case "region" -> new InRegion(raw, split(value));
			case "y", "height" -> range(raw, value, Target.HEIGHT);
			case "time" -> range(raw, value, Target.TIME);
			case "weather" -> new InWeather(raw, value);
			case "tier", "level" -> comparison(raw, value, Source.TIER);
			case "xp" -> comparison(raw, value, Source.XP);
			case "streak" -> comparison(raw, value, Source.STREAK);
			case "coins", "pass-coins" -> comparison(raw, value, Source.COINS);
			case "money", "balance" -> comparison(raw, value, Source.MONEY);
			case "island-level" -> comparison(raw, value, Source.ISLAND_LEVEL);
			case "playtime" -> comparison(raw, value, Source.PLAYTIME);
			// Any value other than "false", including an empty one, asks for premium; "premium:
			// false" asks for no premium.
			case "premium" -> new IsPremium(raw, !value.equalsIgnoreCase("false"));
			case "track" -> new HasTrack(raw, value);
			case "quest-done", "quest" -> new QuestDone(raw, value);
			case "stat" -> new StatCheck(raw, value);
			case "placeholder", "papi" -> new PlaceholderCheck(raw, value);
			case "date" -> new DateRange(raw, value);
			case "chance" -> new Chance(raw, value);
			case "online" -> comparison(raw, value, Source.ONLINE);
			default -> null;
		};
	}

	/**
	 * Empty pieces are discarded: "a, ,b" gives [a, b], and a blank value gives an empty list,
	 * against which the list checks below always fail.
	 */
	private static List<String> split(String value) {
		if (value == null || value.isBlank()) {
			return List.of();
		}
		List<String> out = new ArrayList<>();
		for (String piece : value.split(",")) {
			String trimmed = piece.trim();
			if (!trimmed.isEmpty()) {
				out.add(trimmed);
			}
		}
		return out;
	}

	// -------------------------------------------------------------------------
	// numbers
	// -------------------------------------------------------------------------

	private enum Source { TIER, XP, STREAK, COINS, MONEY, ISLAND_LEVEL, PLAYTIME, ONLINE }

	/**
	 * HEIGHT reads the Y coordinate, TIME the world's time of day; both are checked as inclusive
	 * ranges by range.
	 */
	private enum Target { HEIGHT, TIME }

	/**
	 * {@code >= 10}, {@code > 5}, {@code = 3}, {@code != 0}, or a bare number
	 * meaning {@code >=}. Parsed once, evaluated on every check.
	 */
	private record Comparison(String operator, double number) {

		/**
		 * Two-character operators are tried before one-character ones so ">=10" is not read as ">"
		 * followed by "=10". Trace "== 3": operator "=", number 3. A bare "5" keeps the default
		 * ">=", and text that is not a number after the operator gives 0.
		 */
		static Comparison of(String value) {
			String text = value == null ? "" : value.trim();
			String operator = ">=";
			for (String candidate : new String[]{">=", "<=", "!=", "==", ">", "<", "="}) {
				if (text.startsWith(candidate)) {
					operator = candidate.equals("==") ? "=" : candidate;
					text = text.substring(candidate.length()).trim();
					break;
				}
			}
			double number;
			try {
				// A comma is read as a decimal point, so "2,5" becomes 2.5.
				number = Double.parseDouble(text.replace(",", "."));
			} catch (NumberFormatException ignored) {
				number = 0d;
			}
			return new Comparison(operator, number);
		}

		boolean test(double actual) {
			return switch (operator) {
				case ">" -> actual > number;
				case "<" -> actual < number;
				case "<=" -> actual <= number;
				// Equality uses a tolerance of 0.0001 because values such as money or playtime are
				// doubles.
				case "=" -> Math.abs(actual - number) < 0.0001;
				case "!=" -> Math.abs(actual - number) >= 0.0001;
				default -> actual >= number;
			};
		}
	}

	/**
	 * The comparison is parsed once here and captured by the anonymous condition; each test only
	 * fetches the live value for the chosen source.
	 */
	private static Condition comparison(String raw, String value, Source source) {
		Comparison comparison = Comparison.of(value);
		return new Condition() {
			@Override
			public boolean test(BattlePassCore core, Player player, Location location) {
				if (player == null) {
					return false;
				}
				double actual = switch (source) {
					// A player with no pass record counts as tier 0 and XP 0 instead of failing
					// outright.
					case TIER -> pass(core, player) == null ? 0 : pass(core, player).tier();
					case XP -> pass(core, player) == null ? 0 : pass(core, player).xp();
					case STREAK -> core.streaks().current(player.getUniqueId(), "login");
					case COINS -> core.wallet().balance(player.getUniqueId());
					case MONEY -> core.economy().balance(player.getUniqueId());
					case ISLAND_LEVEL -> core.skyblock().islandLevel(player.getUniqueId());
					// The statistic is counted in ticks, so dividing by 20 and then 60 yields
					// minutes: 72000 ticks is 60 minutes.
					case PLAYTIME -> player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20.0 / 60.0;
					case ONLINE -> Bukkit.getOnlinePlayers().size();
				};
				return comparison.test(actual);
			}

			@Override
			public String messageKey() {
				// The key is derived from the enum name, so ISLAND_LEVEL maps to
				// "condition.island-level".
				return "condition." + source.name().toLowerCase(Locale.ROOT).replace('_', '-');
			}

			@Override
			public Object[] placeholders() {
				return new Object[]{"value", trim(comparison.number()), "operator", comparison.operator()};
			}

			@Override
			public String raw() {
				return raw;
			}
		};
	}

	/** {@code 60-200}, {@code 60..200} or a lone minimum such as {@code 13000}. */
	private static Condition range(String raw, String value, Target target) {
		// The dash split needs a digit before it, so a leading minus stays part of the number:
		// "-64-100" gives min -64 and max 100, "60..200" gives 60 and 200. A lone "13000" leaves
		// max at Double.MAX_VALUE, and a missing or unparseable side becomes the open bound.
		String[] parts = value.split("\\.\\.|(?<=\\d)\\s*-");
		double min = parseDouble(parts.length > 0 ? parts[0] : "", -Double.MAX_VALUE);
		double max = parseDouble(parts.length > 1 ? parts[1] : "", Double.MAX_VALUE);

		return new Condition() {
			@Override
			public boolean test(BattlePassCore core, Player player, Location location) {
				// An explicit location wins; otherwise the player's own position is used, and with
				// neither the check fails.
				Location at = location != null ? location : player == null ? null : player.getLocation();
				if (at == null || at.getWorld() == null) {
					return false;
				}
				double actual = target == Target.HEIGHT ? at.getY() : at.getWorld().getTime();
				// Both bounds are inclusive, so "60-200" passes at exactly 60 and at exactly 200.
				return actual >= min && actual <= max;
			}

			@Override
			public String messageKey() {
				return target == Target.HEIGHT ? "condition.height" : "condition.time";
			}

			@Override
			public Object[] placeholders() {
				return new Object[]{"min", trim(min), "max", trim(max)};
			}

			@Override
			public String raw() {
				return raw;
			}
		};
	}

	/**
	 * Any parse failure falls back to the supplied default, which callers use as an open bound or,
	 * for chance, 100.
	 */
	private static double parseDouble(String text, double fallback) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Whole numbers print without a fraction for messages: 10.0 becomes "10", 2.5 stays "2.5".
	 */
	private static String trim(double value) {
		return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	private static PlayerPass pass(BattlePassCore core, Player player) {
		return core.passes().of(player.getUniqueId());
	}

	// -------------------------------------------------------------------------
	// the kinds that are not numbers
	// -------------------------------------------------------------------------

	private record Negated(Condition inner) implements Condition {
		/**
		 * Inverts the wrapped condition; the failure message shows the inner raw line under a
		 * single "condition.not" key.
		 */
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			return !inner.test(core, player, location);
		}

		@Override
		public String messageKey() {
			return "condition.not";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"what", inner.raw()};
		}

		@Override
		public String raw() {
			return "not " + inner.raw();
		}
	}

	private record Permission(String raw, String node) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			return player != null && player.hasPermission(node);
		}

		@Override
		public String messageKey() {
			return "condition.permission";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"perm", node};
		}
	}

	/**
	 * World names are compared ignoring case against the location's world, passing if any listed
	 * name matches.
	 */
	private record InWorld(String raw, List<String> worlds) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			Location at = location != null ? location : player == null ? null : player.getLocation();
			if (at == null || at.getWorld() == null) {
				return false;
			}
			String world = at.getWorld().getName();
			for (String candidate : worlds) {
				if (candidate.equalsIgnoreCase(world)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String messageKey() {
			return "condition.world";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"world", String.join(", ", worlds)};
		}
	}

	private record InGameMode(String raw, List<String> modes) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			if (player == null) {
				return false;
			}
			GameMode now = player.getGameMode();
			for (String candidate : modes) {
				// Configured names match the GameMode enum name ignoring case, so "survival"
				// matches SURVIVAL.
				if (candidate.equalsIgnoreCase(now.name())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String messageKey() {
			return "condition.gamemode";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"gamemode", String.join(", ", modes)};
		}
	}

	private record InBiome(String raw, List<String> biomes) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			Location at = location != null ? location : player == null ? null : player.getLocation();
			if (at == null || at.getWorld() == null) {
				return false;
			}
			String actual;
			try {
				// Only the key part of the biome's namespaced key is compared, such as "plains";
				// any failure reading the biome counts as not matching.
				actual = at.getBlock().getBiome().getKey().getKey();
			} catch (Throwable ignored) {
				return false;
			}
			for (String candidate : biomes) {
				if (candidate.equalsIgnoreCase(actual)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String messageKey() {
			return "condition.biome";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"biome", String.join(", ", biomes)};
		}
	}

	private record InRegion(String raw, List<String> regions) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			Location at = location != null ? location : player == null ? null : player.getLocation();
			if (at == null) {
				return false;
			}
			// Each configured name is lowercased and looked up in the set of region names the
			// region service reports for this location; one hit is enough.
			Set<String> here = new HashSet<>(core.regions().regionsAt(at));
			for (String candidate : regions) {
				if (here.contains(candidate.toLowerCase(Locale.ROOT))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String messageKey() {
			return "condition.region";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"region", String.join(", ", regions)};
		}
	}

	private record InWeather(String raw, String weather) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			Location at = location != null ? location : player == null ? null : player.getLocation();
			if (at == null || at.getWorld() == null) {
				return false;
			}
			boolean rain = at.getWorld().hasStorm();
			boolean thunder = at.getWorld().isThundering();
			return switch (weather.toLowerCase(Locale.ROOT)) {
				// "rain" excludes thunder, "thunder" needs thunder, "clear" needs no storm; an
				// unrecognised word always passes.
				case "rain", "storm" -> rain && !thunder;
				case "thunder" -> thunder;
				case "clear", "sun" -> !rain;
				default -> true;
			};
		}

		@Override
		public String messageKey() {
			return "condition.weather";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"weather", weather};
		}
	}

	private record IsPremium(String raw, boolean wanted) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			if (player == null) {
				return false;
			}
			PlayerPass pass = core.passes().of(player.getUniqueId());
			// A player without a pass record counts as not premium, so "premium: false" passes for
			// them.
			boolean premium = pass != null && core.passes().hasPremium(player, pass);
			return premium == wanted;
		}

		@Override
		public String messageKey() {
			return "condition.premium";
		}
	}

	private record HasTrack(String raw, String track) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			if (player == null) {
				return false;
			}
			PlayerPass pass = core.passes().of(player.getUniqueId());
			// Fails when the player has no pass record; otherwise the pass service decides whether
			// the named track is held.
			return pass != null && core.passes().hasTrack(player, pass, track);
		}

		@Override
		public String messageKey() {
			return "condition.track";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"track", track};
		}
	}

	private record QuestDone(String raw, String questId) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			// Passes when the quest service reports the given quest id as completed for this
			// player's UUID; a null player fails.
			return player != null && core.quests().isCompleted(player.getUniqueId(), questId);
		}

		@Override
		public String messageKey() {
			return "condition.quest-done";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"quest", questId};
		}
	}

	private static final class StatCheck implements Condition {
		private final String raw;
		private final String stat;
		private final Comparison comparison;

		StatCheck(String raw, String value) {
			this.raw = raw;
			// The limit of 2 keeps the whole operator and number together: "mob_kills >= 50" gives
			// stat "mob_kills" and ">= 50". A stat name alone means ">= 1".
			String[] parts = value.trim().split("\\s+", 2);
			this.stat = parts[0].toLowerCase(Locale.ROOT);
			this.comparison = Comparison.of(parts.length > 1 ? parts[1] : ">= 1");
		}

		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			if (player == null) {
				return false;
			}
			return comparison.test(core.stats().get(player.getUniqueId(), stat));
		}

		@Override
		public String messageKey() {
			return "condition.stat";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"stat", stat, "value", trim(comparison.number())};
		}

		@Override
		public String raw() {
			return raw;
		}
	}

	/** {@code placeholder: %mythicmobs_player_level% >= 30} — anything the placeholder resolver understands. */
	private static final class PlaceholderCheck implements Condition {
		private final String raw;
		private final String left;
		private final String operator;
		private final String right;

		/**
		 * The earliest operator after position 0 wins, and at equal positions the first candidate
		 * in the array order is kept. In "%lvl% >= 30", ">=" and ">" both sit at index 6, so ">="
		 * is chosen. Without any operator the whole text is compared to "true".
		 */
		PlaceholderCheck(String raw, String value) {
			this.raw = raw;
			String text = value.trim();
			String foundOperator = null;
			int at = -1;
			for (String candidate : new String[]{">=", "<=", "!=", "==", ">", "<", "="}) {
				int index = text.indexOf(candidate);
				if (index > 0 && (at < 0 || index < at)) {
					at = index;
					foundOperator = candidate;
				}
			}
			if (foundOperator == null) {
				this.left = text;
				this.operator = "=";
				this.right = "true";
			} else {
				this.left = text.substring(0, at).trim();
				this.operator = foundOperator.equals("==") ? "=" : foundOperator;
				this.right = text.substring(at + foundOperator.length()).trim();
			}
		}

		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			// Both sides pass through the placeholder resolver, so either may be a placeholder or
			// a literal.
			String l = core.placeholders().resolve(player, left);
			String r = core.placeholders().resolve(player, right);
			try {
				double a = Double.parseDouble(l.replace(",", "."));
				double b = Double.parseDouble(r.replace(",", "."));
				return switch (operator) {
					case ">" -> a > b;
					case "<" -> a < b;
					case ">=" -> a >= b;
					case "<=" -> a <= b;
					case "!=" -> Math.abs(a - b) >= 0.0001;
					default -> Math.abs(a - b) < 0.0001;
				};
			} catch (NumberFormatException notNumeric) {
				boolean equal = l.equalsIgnoreCase(r);
				return operator.equals("!=") != equal;
			}
		}

		@Override
		public String messageKey() {
			return "condition.placeholder";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"what", left, "operator", operator, "value", right};
		}

		@Override
		public String raw() {
			return raw;
		}
	}

	private static final class DateRange implements Condition {
		private final String raw;
		private final LocalDate from;
		private final LocalDate to;

		DateRange(String raw, String value) {
			this.raw = raw;
			// Dates are split on "..", so "yyyy-MM-dd..yyyy-MM-dd" gives both ends. A missing or
			// unparseable side falls back to LocalDate.MIN or MAX, leaving that end open.
			String[] parts = value.split("\\.\\.");
			this.from = date(parts.length > 0 ? parts[0] : null, LocalDate.MIN);
			this.to = date(parts.length > 1 ? parts[1] : null, LocalDate.MAX);
		}

		private static LocalDate date(String value, LocalDate fallback) {
			if (value == null || value.isBlank()) {
				return fallback;
			}
			try {
				return LocalDate.parse(value.trim());
			} catch (Exception ignored) {
				return fallback;
			}
		}

		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			// Today is taken in the configured zone, and both ends are inclusive.
			LocalDate now = LocalDate.now(core.settings().zone());
			return !now.isBefore(from) && !now.isAfter(to);
		}

		@Override
		public String messageKey() {
			return "condition.date";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"from", from.toString(), "to", to.toString()};
		}

		@Override
		public String raw() {
			return raw;
		}
	}

	private record Chance(String raw, String value) implements Condition {
		@Override
		public boolean test(BattlePassCore core, Player player, Location location) {
			// The value is reparsed on each test: "25%" gives 25, so a random number in [0, 100)
			// passes about a quarter of the time. Unparseable text gives 100, which always passes.
			double percent = parseDouble(value.replace("%", ""), 100);
			return ThreadLocalRandom.current().nextDouble() * 100 < percent;
		}

		@Override
		public String messageKey() {
			return "condition.chance";
		}

		@Override
		public Object[] placeholders() {
			return new Object[]{"chance", value};
		}
	}

	// -------------------------------------------------------------------------
	// evaluation
	// -------------------------------------------------------------------------

	/** Whether every condition passes; a condition that throws is reported and counts as failed. */
	public static boolean all(BattlePassCore core, List<Condition> conditions, Player player, Location location) {
		// An empty or null list imposes no requirement and passes.
		if (conditions == null || conditions.isEmpty()) {
			return true;
		}
		// Evaluation stops at the first failure, so later conditions, including a chance roll, are
		// not tested once an earlier one fails.
		for (Condition condition : conditions) {
			try {
				if (!condition.test(core, player, location)) {
					return false;
				}
			} catch (Exception bad) {
				// The exception goes to the error reporter tagged with the raw line, and the
				// condition counts as failed.
				core.errors().report(bad, "condition " + condition.raw());
				return false;
			}
		}
		return true;
	}

	/** The first condition that failed, so the caller can tell the player *which* one. */
	public static Condition firstUnmet(BattlePassCore core, List<Condition> conditions, Player player, Location location) {
		// Returns null when nothing fails or there is no list; an exception counts as unmet,
		// without being reported here.
		if (conditions == null) {
			return null;
		}
		for (Condition condition : conditions) {
			try {
				if (!condition.test(core, player, location)) {
					return condition;
				}
			} catch (Exception bad) {
				return condition;
			}
		}
		return null;
	}

	/** Every condition that failed — for an overview rather than a single line. */
	public static List<Condition> unmet(BattlePassCore core, List<Condition> conditions, Player player, Location location) {
		List<Condition> out = new ArrayList<>();
		if (conditions == null) {
			return out;
		}
		// Unlike all, every condition is evaluated even after a failure, so each unmet one is
		// collected in list order.
		for (Condition condition : conditions) {
			try {
				if (!condition.test(core, player, location)) {
					out.add(condition);
				}
			} catch (Exception bad) {
				out.add(condition);
			}
		}
		return out;
	}

	/** Whether a line is something {@link #parse} understands. */
	public static boolean valid(BattlePassCore core, String line) {
		// Goes through the full parse, so an unknown line also logs a warning with the "editor"
		// context.
		return parse(core, line, "editor") != null;
	}

	/** The supported kinds. */
	public static List<String> kinds() {
		// A fixed list for display; aliases such as "perm" or "height" and the "!" prefix are
		// accepted by parse but not listed here.
		return Arrays.asList("permission", "world", "not-world", "gamemode", "biome", "region", "y", "time",
				"weather", "tier", "xp", "streak", "coins", "money", "island-level", "playtime", "premium",
				"track", "quest-done", "stat", "placeholder", "date", "chance", "online");
	}
}
