/*
 * Generates a ready-to-edit season YAML file from an id, a tier count and a day count. create()
 * validates the id, refuses to overwrite an existing file and writes the text produced by
 * template(). template() fills a fixed text block with values derived from the tier count: a
 * linear XP curve from base() and increment(), a total for the whole ladder, two cost overrides,
 * the milestone spacing and an optional extra reward pattern. sanitise() turns free text into a
 * candidate id, which callers can then check with validId().
 */
package net.lorletix.battlepass.season;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.util.Ids;

/**
 * Writes a season file from a name and a couple of numbers.
 *
 * <p>The generated file has three tracks, a linear XP curve computed from the
 * tier count, overrides at the halfway point and the last level, and patterned
 * rewards.</p>
 */
public final class SeasonWriter {

    private final BattlePassCore core;

    public SeasonWriter(BattlePassCore core) {
        this.core = core;
    }

    /**
     * Accepts 1 to 48 characters: a lowercase letter or digit first, then lowercase letters,
     * digits, underscores or dashes. For example "winter_2" passes, while "-winter" and "Winter"
     * fail.
     */
    public static boolean validId(String id) {
        return id != null && !id.isBlank() && id.length() <= 48
                && id.matches("[a-z0-9][a-z0-9_-]*");
    }

    /**
     * Returns null when the id is rejected as a path segment; otherwise the file lives in the
     * seasons config folder as "<id>.yml".
     */
    public File fileFor(String id) {
        if (!Ids.safeSegment(id)) {
            return null;
        }
        return new File(core.configs().folder("seasons"), id + ".yml");
    }

    /** Null when the id is unusable, a file with that id already exists, or writing fails. */
    public File create(String id, int tiers, int days) {
        // The id is checked twice: validId() for its format and fileFor() as a safe path segment,
        // and either check can reject it.
        if (!validId(id)) {
            return null;
        }
        File file = fileFor(id);
        // An existing file counts as failure, so a season already on disk is never replaced.
        if (file == null || file.exists()) {
            return null;
        }
        try {
            Files.writeString(file.toPath(), template(id, tiers, days), StandardCharsets.UTF_8);
            return file;
        } catch (IOException e) {
            core.errors().report(e, "season create " + id);
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // The curve
    // -----------------------------------------------------------------------

    /** First level costs this, the last about this × 3. */
    private static long base(int tiers) {
        // Tiers up to 25 start at 2000, up to 60 at 1500, and anything above that at 1000, so
        // longer ladders start cheaper per level.
        return tiers <= 25 ? 2000 : tiers <= 60 ? 1500 : 1000;
    }

    /**
     * Spreads twice the base across the remaining tiers so that the last level costs about three
     * times the first. Example: 50 tiers gives base 1500, span 3000 and 3000 / 49 = 61 with
     * integer division, so the last level costs 1500 + 61 × 49 = 4489. A single tier divides by 1,
     * giving 4000, and the result is never below 10.
     */
    private static long increment(int tiers) {
        long span = base(tiers) * 2;
        return Math.max(10, span / Math.max(1, tiers - 1));
    }

    private String template(String id, int tiers, int days) {
        // Only the first character is uppercased and only dashes become spaces, so
        // "winter_cup-two" becomes "Winter_cup two".
        String title = Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('-', ' ');
        long base = base(tiers);
        long increment = increment(tiers);
        long total = 0;
        // Sums the cost of each level on the linear curve. Example: 50 tiers gives 50 × 1500 + 61
        // × (0 + … + 49) = 75000 + 74725 = 149725. Zero or negative tiers leave the total at 0.
        for (int i = 0; i < tiers; i++) {
            total += base + increment * i;
        }
        // Long ladders (50 or more tiers) space the recurring reward every 10 levels instead of
        // every 5.
        int every = tiers >= 50 ? 10 : 5;

        String milestones = tiers >= 75 ? "[ 1, 25, 75 ]" : tiers >= 50 ? "[ 1, 25 ]" : "[ 1 ]";
        // The extra "*5" reward block is only needed when the main pattern is every 10. Its lines
        // carry their own four-space indent because the placeholder sits at the text block's left
        // margin, and the list ends with an empty string so the block ends with a newline.
        String smallStep = every == 5 ? "" : String.join("\n",
                "    \"*5\":",
                "      free:",
                "        - \"item: EXPERIENCE_BOTTLE 8\"",
                "      premium:",
                "        - \"bundle: cassa-comune\"",
                "");

        // The text block's common indentation is stripped, so the indentation inside it is the
        // final YAML structure. The rewards section is indented two spaces, placing it under
        // season.
        return """
                # =====================================================================
                #  ShadowBattlePass - seasons/%ID%.yml
                #
                #  Scritto da /bpa season create. E' gia' giocabile cosi' com'e':
                #  %TIERS% livelli, tre tracce, ricompense a schema.
                #
                #  Da qui in poi e' lavoro di modifica, che e' molto piu' facile che
                #  inventare. Le tre cose che vale la pena cambiare per prime:
                #
                #    1. i primi dieci livelli, dove si decide se qualcuno continua;
                #    2. il livello %HALF% e il livello %TIERS%, quelli di cui si parla;
                #    3. il prezzo delle tracce, tarato sulla TUA economia.
                #
                #  La sintassi completa: docs/03-STAGIONI.md e docs/06-RICOMPENSE.md
                # =====================================================================
                config-version: 1

                season:
                  id: %ID%
                  display: "<gradient:#FFD54F:#FF8F00><bold>%TITLE%</bold></gradient>"
                  description:
                    - "<gray>%DAYS% giorni, %TIERS% livelli."
                  icon:
                    material: NETHER_STAR
                    glow: true
                  enabled: true

                  # Parte quando la avvii con /bpa season start %ID%.
                  # Per date fisse, togli "duration" e scrivi:
                  #   start: "2026-09-01 00:00"
                  #   end:   "2026-11-30 23:59"
                  duration: %DAYS%d

                  auto-start-next: false

                  # -------------------------------------------------------------------
                  #  Le tracce
                  # -------------------------------------------------------------------
                  tracks:
                    free:
                      display: "<green><bold>Gratis</bold>"
                      icon: LIME_DYE
                      default: true
                      order: 0

                    premium:
                      display: "<gold><bold>Premium</bold>"
                      description:
                        - "<gray>Sbloccandola ricevi subito tutto l'arretrato."
                      icon: GOLD_INGOT
                      order: 1
                      permission: "shadowbattlepass.premium"
                      purchase:
                        enabled: true
                        price: 25000
                        pass-coins: 0
                      unlock-retroactive: true

                    deluxe:
                      display: "<light_purple><bold>Deluxe</bold>"
                      icon: AMETHYST_SHARD
                      order: 2
                      permission: "shadowbattlepass.deluxe"
                      purchase:
                        enabled: true
                        price: 60000
                      unlock-retroactive: true

                  # -------------------------------------------------------------------
                  #  I livelli
                  #
                  #  Curva calcolata per %TIERS% livelli: il primo costa %BASE%, l'ultimo
                  #  circa %LAST%, e l'intera stagione vale circa %TOTAL% di esperienza.
                  # -------------------------------------------------------------------
                  tiers:
                    count: %TIERS%

                    curve:
                      type: LINEAR
                      base: %BASE%
                      increment: %INCREMENT%

                    overrides:
                      %HALF%: %HALFCOST%
                      %TIERS%: %LASTCOST%

                    milestone-every: %EVERY%
                    milestones: %MILESTONES%

                  # -------------------------------------------------------------------
                  #  Oltre l'ultimo livello
                  # -------------------------------------------------------------------
                  infinite:
                    enabled: true
                    xp: %INFINITE%
                    rewards:
                      - "coins: 250"

                  quest-pools:
                    - daily
                    - weekly
                    - monthly
                    - seasonal

                  join-rewards:
                    - "bundle: benvenuto"

                  completion-rewards:
                    - "bundle: season-end"
                    - "broadcast: <gradient:#FFD54F:#FF8F00><player> ha completato %TITLE%!</gradient>"

                  catch-up:
                    enabled: true
                    max-multiplier: 2.0

                # =====================================================================
                #  LE RICOMPENSE
                #
                #  La chiave e' un livello, un intervallo, "*n" (ogni n-esimo) o
                #  "default" (tutti quelli che nessun altro ha preso).
                #  Il numero esatto vince sempre sullo schema.
                #
                #  Controlla i buchi con: /bpa gui -> Editor delle ricompense
                #  I livelli rossi non danno niente a nessuno.
                # =====================================================================
                  rewards:

                    default:
                      free:
                        - "coins: 5"

                    1-10:
                      free:
                        - "coins: 10"
                        - "money: 500"
                      premium:
                        - "coins: 25"
                        - "money: 2000"

                %SMALLSTEP%
                    "*%EVERY%":
                      free:
                        - "coins: 50"
                        - "item: DIAMOND 2"
                      premium:
                        - "bundle: cassa-rara"
                      deluxe:
                        - "booster: 1.5 2h"

                    %HALF%:
                      free:
                        - "coins: 250"
                      premium:
                        - "bundle: cassa-epica"
                      deluxe:
                        - "reroll: 3"

                    %TIERS%:
                      free:
                        - "coins: 500"
                        - "item: DIAMOND_BLOCK 4"
                      premium:
                        - "bundle: season-end"
                        - "permission: shadowbattlepass.title.%ID%"
                      deluxe:
                        - "booster: 2.0 24h"
                """
                .replace("%ID%", id)
                .replace("%TITLE%", title)
                .replace("%TIERS%", String.valueOf(tiers))
                .replace("%HALFCOST%", String.valueOf((base + increment * (tiers / 2)) * 2))
                .replace("%LASTCOST%", String.valueOf((base + increment * (tiers - 1)) * 3))
                .replace("%HALF%", String.valueOf(Math.max(1, tiers / 2)))
                .replace("%DAYS%", String.valueOf(days))
                .replace("%BASE%", String.valueOf(base))
                .replace("%INCREMENT%", String.valueOf(increment))
                .replace("%LAST%", String.valueOf(base + increment * (tiers - 1)))
                .replace("%TOTAL%", String.valueOf(total))
                .replace("%INFINITE%", String.valueOf((base + increment * (tiers - 1)) * 2))
                .replace("%EVERY%", String.valueOf(every))
                .replace("%MILESTONES%", milestones)
                .replace("%SMALLSTEP%", smallStep);
    }

    /** Lower-case, spaces to dashes, anything else dropped. Null when nothing is left. */
    public static String sanitise(String raw) {
        // Example: "  My Season 2! " becomes "my-season-2". The result can still fail validId(),
        // for instance if it starts with a dash or is longer than 48 characters.
        if (raw == null) {
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT)
                .replace(' ', '-')
                .replaceAll("[^a-z0-9_-]", "");
        return value.isEmpty() ? null : value;
    }
}
