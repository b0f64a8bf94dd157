package net.lorletix.battlepass.license;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/**
 * Una licenza: i dieci campi firmati in una chiave. Solo JDK, perché anche il
 * {@link net.lorletix.battlepass.license.tool.LicenseTool} la usa, fuori dal server.
 *
 * <p>{@code issued} and {@code expires} are epoch days; {@code expires == 0} means it never expires.</p>
 */
public record License(int version, String id, Platform platform, String buyer, String owner,
                      long issued, long expires, Bind bind, List<String> hosts, Set<String> flags) {

    /** The store the licence was sold on. */
    public enum Platform { SPIGOT, MONOLITH, PATREON, DIRECT, CREATOR }

    /** How the licence is tied to a server: not at all, to the listed hosts, or online. */
    public enum Bind { NONE, SERVER, ONLINE }

    public License {
        buyer = buyer == null ? "" : buyer;
        owner = owner == null ? "" : owner;
        hosts = hosts == null ? List.of() : List.copyOf(hosts);
        flags = flags == null ? Set.of() : Set.copyOf(flags);
    }

    public LocalDate issuedDate() {
        return LocalDate.ofEpochDay(issued);
    }

    public LocalDate expiryDate() {
        return isPerpetual() ? null : LocalDate.ofEpochDay(expires);
    }

    public boolean isPerpetual() {
        return expires == 0;
    }

    /** Scaduta dal giorno dopo la data di scadenza (il giorno stesso vale ancora). */
    public boolean isExpired() {
        return !isPerpetual() && LocalDate.now().toEpochDay() > expires;
    }

    /** One line: id, platform, who it is made out to, and until when. */
    public String describe() {
        String who = owner.isBlank() ? buyer : owner;
        return id + " [" + platform + "]" + (who.isBlank() ? "" : " " + who)
                + ", " + (isPerpetual() ? "perpetual" : "until " + expiryDate());
    }
}
