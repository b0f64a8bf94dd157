package net.lorletix.battlepass.team;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.storage.Database;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Tier;

import org.bukkit.entity.Player;

/**
 * Progressi di squadra: la squadra e' l'isola SkyBlock del giocatore. Una parte dello XP di ogni
 * membro (team.share) va alla squadra; a ogni nuovo tier di squadra ciascun membro riceve una volta
 * sola le ricompense della traccia team.track su quel tier, segnate nel registro tTeamClaims.
 *
 * <p>Carica le righe quando servono; in memoria restano solo quelle non ancora scritte da flush().</p>
 */
public final class TeamService {

    /** A team's progress in one season. */
    public record TeamPass(String team, String season, long xp, int tier) {}

    private final BattlePassCore core;
    /** team + season -> progress; dirty keys are written by flush(). */
    private final Map<String, TeamPass> cache = new ConcurrentHashMap<>();
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();

    public TeamService(BattlePassCore core) {
        this.core = core;
    }

    /** Adds the team's part of XP a player just earned, and pays members for each new team tier. */
    public synchronized void share(Player player, long amount) {
        if (!core.settings().teamEnabled() || player == null || amount <= 0) return;
        Season season = core.seasons().active();
        if (season == null) return;
        String team = core.skyblock().islandOf(player.getUniqueId());
        if (team == null) return;
        long gained = Math.round(amount * core.settings().teamShare());
        if (gained <= 0) return;

        TeamPass before = load(team, season.id());
        long xp = before.xp() + gained;
        TeamPass after = new TeamPass(team, season.id(), xp,
                Math.max(before.tier(), core.passes().tierFor(season, xp)));
        String key = key(team, season.id());
        cache.put(key, after);
        dirty.add(key);
        for (int tier = before.tier() + 1; tier <= after.tier(); tier++) pay(season, team, tier);
    }

    /** The team progress of the player's island in the active season, or null without a team. */
    public TeamPass passOf(Player player) {
        if (!core.settings().teamEnabled() || player == null || !core.seasons().hasActive()) return null;
        String team = core.skyblock().islandOf(player.getUniqueId());
        return team == null ? null : load(team, core.seasons().activeId());
    }

    /** Writes the changed rows of the teams table. */
    public void flush() {
        Database db = core.database();
        for (String key : dirty) {
            dirty.remove(key);
            TeamPass pass = cache.get(key);
            if (pass == null) continue;
            long now = System.currentTimeMillis();
            int touched = db.update("UPDATE " + db.tTeams + " SET xp = ?, tier = ?, updated_at = ? WHERE team = ? AND season = ?",
                    pass.xp(), pass.tier(), now, pass.team(), pass.season());
            if (touched <= 0) {
                db.update("INSERT INTO " + db.tTeams + " (team, season, xp, tier, updated_at) VALUES (?,?,?,?,?)",
                        pass.team(), pass.season(), pass.xp(), pass.tier(), now);
            }
            // scritta: se nel frattempo non e' cambiata, la prossima lettura torna alla tabella
            if (!dirty.contains(key)) cache.remove(key, pass);
        }
    }

    private TeamPass load(String team, String season) {
        TeamPass cached = cache.get(key(team, season));
        if (cached != null) return cached;
        Database db = core.database();
        TeamPass stored = db.first("SELECT xp, tier FROM " + db.tTeams + " WHERE team = ? AND season = ?",
                rs -> new TeamPass(team, season, rs.getLong(1), rs.getInt(2)), team, season);
        return stored == null ? new TeamPass(team, season, 0, 0) : stored;
    }

    /** Pays every member once for a team tier; offline members through grantOffline. */
    private void pay(Season season, String team, int tier) {
        Tier level = season.tier(tier);
        if (level == null) return;
        List<Reward> rewards = level.rewards(core.settings().teamTrack());
        if (rewards.isEmpty()) return;
        Database db = core.database();
        for (UUID member : core.skyblock().membersOf(team)) {
            if (db.count("SELECT COUNT(*) FROM " + db.tTeamClaims + " WHERE team = ? AND season = ? AND uuid = ? AND tier = ?",
                    team, season.id(), member.toString(), tier) > 0) continue;
            db.update("INSERT INTO " + db.tTeamClaims + " (team, season, uuid, tier, claimed_at) VALUES (?,?,?,?,?)",
                    team, season.id(), member.toString(), tier, System.currentTimeMillis());
            core.rewards().grantOffline(member, rewards, "team:" + tier);
        }
    }

    private static String key(String team, String season) {
        return team + '\u0000' + season;
    }
}
