/*
 * Command-line helper for the signed licence keys that the plugin checks, built on the plugin's
 * own License and LicenseKey classes. keygen makes an Ed25519 key pair, writes the Base64 private
 * key to a file and prints the Base64 public key with a SHA-256 of that text. issue loads the
 * private key, builds a License from the options, signs it with LicenseKey.sign and at once runs
 * LicenseKey.verify on the result. verify only checks a key and prints its fields. keygen and
 * issue read their settings through options, which turns the arguments after the command into a
 * lower-cased name-to-value map, and issue can only run once a private key exists.
 */
package net.lorletix.battlepass.license.tool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.battlepass.license.License;
import net.lorletix.battlepass.license.LicenseKey;

/**
 * Tool a riga di comando per le licenze. Usa la STESSA LicenseKey/License
 * del plugin, quindi firma e verifica sono per definizione coerenti.
 *
 * Uso:
 * <pre>
 * # 1) una volta sola
 * java -cp &lt;jar&gt; net.lorletix.battlepass.license.tool.LicenseTool keygen
 *      -> scrive la chiave PRIVATA e stampa la pubblica da mettere in LicenseKey.java
 *
 * # 2) per ogni licenza
 * java -cp ... net.lorletix.battlepass.license.tool.LicenseTool issue
 *      --id BP-2026-0001 --platform SPIGOT --buyer 123456
 *      --owner "Nome Cognome" --hosts play.example.net --days 365
 *
 * # 3) verifica rapida
 * java -cp ... net.lorletix.battlepass.license.tool.LicenseTool verify &lt;chiave&gt;
 * </pre>
 */
public final class LicenseTool {

    /**
     * Everything is static, so no instance is ever made.
     */
    private LicenseTool() {
    }

    /**
     * A relative path, so it resolves against the working directory. keygen writes here by
     * default, and readPrivateKey tries it last.
     */
    private static final Path DEFAULT_PRIVATE = Path.of(".secret", "license-private.key");

    /**
     * The command is matched case-insensitively, so KEYGEN and keygen both work. Any unknown
     * command prints the usage text.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            usage();
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "keygen" -> keygen(options(args));
            case "issue" -> issue(options(args));
            // verify takes the raw second argument, not an option. With no key given, it verifies
            // the empty string and prints that status.
            case "verify" -> verify(args.length > 1 ? args[1] : "");
            default -> usage();
        }
    }

    /* ------------------------------------------------------------------ */

    private static void keygen(Map<String, String> opt) throws Exception {
        // getEncoded gives X.509 SubjectPublicKeyInfo bytes for the public key and PKCS#8 bytes
        // for the private one, which is the form readPrivateKey decodes.
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Base64.Encoder base64 = Base64.getEncoder();
        String publicKey = base64.encodeToString(pair.getPublic().getEncoded());
        String privateKey = base64.encodeToString(pair.getPrivate().getEncoded());

        // --out overrides the target. createDirectories uses the absolute path so that a bare file
        // name still has a parent directory to create.
        Path out = Path.of(opt.getOrDefault("out", DEFAULT_PRIVATE.toString()));
        Files.createDirectories(out.toAbsolutePath().getParent());
        // Files.writeString truncates and overwrites any file already at that path.
        Files.writeString(out, privateKey, StandardCharsets.US_ASCII);

        System.out.println("Private key written to: " + out.toAbsolutePath());
        System.out.println();
        System.out.println("Paste this public key into LicenseKey.java,");
        System.out.println("divisa in tre pezzi, e aggiorna PUBLIC_FINGERPRINT:");
        System.out.println();
        System.out.println("  " + publicKey);
        System.out.println();
        // The hash is taken over the ASCII bytes of the Base64 text, not over the decoded key, so
        // any difference in the pasted text gives a different value.
        System.out.println("  sha256 = " + LicenseKey.hex(MessageDigest.getInstance("SHA-256")
                .digest(publicKey.getBytes(StandardCharsets.US_ASCII))));
    }

    private static void issue(Map<String, String> opt) throws Exception {
        // Without --private this is null, which makes readPrivateKey fall back to the environment
        // variable and then the default file.
        PrivateKey pk = readPrivateKey(opt.get("private"));

        // The default id is the current year with a zero sequence, so licences issued in the same
        // year without --id all share it.
        String id = opt.getOrDefault("id", "SBP-" + LocalDate.now().getYear() + "-0000");
        // An unknown or misspelled platform name quietly becomes DIRECT through enumOf.
        License.Platform platform = enumOf(License.Platform.values(), opt.getOrDefault("platform", "DIRECT"), License.Platform.DIRECT);
        String buyer = opt.getOrDefault("buyer", "");
        String owner = opt.getOrDefault("owner", "");

        // Dates count in epoch days from the local clock. --days wins over --until, and with
        // neither, expires stays 0. Example: issued 20000 with --days 365 gives expires 20365.
        long issued = LocalDate.now().toEpochDay();
        long expires = 0;
        if (opt.containsKey("days")) {
            expires = issued + Long.parseLong(opt.get("days"));
        } else if (opt.containsKey("until")) {
            expires = LocalDate.parse(opt.get("until")).toEpochDay();
        }

        // A bare --hosts or --flags arrives as "true", and split turns that into an empty list.
        // The set drops flags that repeat after lower-casing.
        List<String> hosts = split(opt.get("hosts"));
        Set<String> flags = new LinkedHashSet<>(split(opt.get("flags")));
        // An explicit --bind is matched ignoring case and falls back to SERVER when unknown.
        // Without it, no hosts gives NONE and at least one host gives SERVER.
        License.Bind bind = opt.containsKey("bind")
                ? enumOf(License.Bind.values(), opt.get("bind"), License.Bind.SERVER)
                : (hosts.isEmpty() ? License.Bind.NONE : License.Bind.SERVER);

        // List.copyOf and Set.copyOf hand immutable copies to the License, so later changes to the
        // working collections cannot alter what gets signed.
        License license = new License(1, id, platform, buyer, owner,
                issued, expires, bind, List.copyOf(hosts), Set.copyOf(flags));

        String key = LicenseKey.sign(license, pk);

        // The summary lines come first and the bare key sits alone between blank lines, so it can
        // be copied on its own.
        System.out.println("Licence:  " + license.describe());
        System.out.println("Binding:  " + bind + (hosts.isEmpty() ? "" : " -> " + hosts));
        System.out.println("Flag:     " + (flags.isEmpty() ? "-" : flags));
        System.out.println();
        System.out.println(key);
        System.out.println();

        // Controllo incrociato: la chiave appena firmata deve superare la verifica.
        LicenseKey.Result check = LicenseKey.verify(key);
        System.out.println("Verifica: " + check.status()
                + (check.ok() ? " (the key works)" : " (does NOT work: do not ship it)"));
    }

    private static void verify(String key) {
        LicenseKey.Result r = LicenseKey.verify(key);
        System.out.println("Stato: " + r.status());
        // The licence fields are read only after a successful result; a failed one prints just its
        // status.
        if (!r.ok()) return;

        License l = r.license();
        System.out.println("  id        " + l.id());
        System.out.println("  piattaf.  " + l.platform());
        System.out.println("  acquirente " + l.buyer());
        System.out.println("  intestata " + l.owner());
        System.out.println("  emessa    " + l.issuedDate());
        System.out.println("  scadenza  " + (l.isPerpetual() ? "mai" : l.expiryDate()));
        System.out.println("  binding   " + l.bind() + " " + l.hosts());
        System.out.println("  flag      " + l.flags());
        System.out.println("  expired   " + l.isExpired());
    }

    /* ------------------------------------------------------------------ */

    private static PrivateKey readPrivateKey(String path) throws Exception {
        // Sources are tried in a fixed order: the --private path, then the environment variable
        // holding the Base64 text itself, then DEFAULT_PRIVATE. If a --private path is given but
        // missing, readString throws instead of moving on to the next source.
        String b64 = null;
        if (path != null && !path.isBlank()) {
            b64 = Files.readString(Path.of(path), StandardCharsets.US_ASCII);
        } else {
            String env = System.getenv("SHADOWBATTLEPASS_PRIVATE");
            if (env != null && !env.isBlank()) {
                b64 = env;
            } else if (Files.exists(DEFAULT_PRIVATE)) {
                b64 = Files.readString(DEFAULT_PRIVATE, StandardCharsets.US_ASCII);
            }
        }
        if (b64 == null) {
            throw new IllegalStateException("Private key not found: use --private < file>, the SHADOWBATTLEPASS_PRIVATE variable or "
                    + DEFAULT_PRIVATE);
        }
        // All whitespace is stripped first, so a trailing newline or a key wrapped over several
        // lines still decodes.
        byte[] der = Base64.getDecoder().decode(b64.replaceAll("\\s+", ""));
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * The loop starts at index 1 to skip the command, and tokens without -- are ignored unless
     * taken as a value. A name followed by another --name, or by nothing, gets "true": --hosts
     * --days 30 yields hosts=true and days=30. If a name repeats, the last value wins.
     */
    private static Map<String, String> options(String[] args) {
        Map<String, String> opt = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            String key = args[i].substring(2).toLowerCase(Locale.ROOT);
            String value = i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true";
            opt.put(key, value);
        }
        return opt;
    }

    private static List<String> split(String value) {
        if (value == null || value.isBlank() || value.equals("true")) return List.of();
        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) {
            String s = part.trim();
            if (!s.isEmpty()) out.add(s.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * A linear, case-insensitive match on constant names. A null or unmatched value returns the
     * fallback, because equalsIgnoreCase(null) is false.
     */
    private static <E extends Enum<E>> E enumOf(E[] all, String value, E fallback) {
        for (E e : all) {
            if (e.name().equalsIgnoreCase(value)) return e;
        }
        return fallback;
    }

    private static void usage() {
        System.out.println("""
                ShadowBattlePass - licence generator

                  keygen  [--out .secret/license-private.key]
                          Creates a new keypair. Do this ONCE only: changing the
                          pair invalidates every key already handed out.

                  issue   --id <code> --platform SPIGOT|MONOLITH|PATREON|DIRECT|CREATOR
                          [--buyer <buyer id>] [--owner "<name>"]
                          [--hosts play.example.net,203.0.113.4] [--days 365 | --until 2027-01-31]
                          [--flags universal] [--bind NONE|SERVER|ONLINE]
                          [--private < file>]

                  verify  <key>
                          Checks a key the way a customer's server would.

                Examples
                  issue --id BP-2026-0001 --platform SPIGOT --buyer 123456
                        --owner "Name Surname" --hosts play.example.net --days 365
                  issue --id BP-PATREON-0007 --platform PATREON --buyer mail@example.net
                        --owner "Name" --hosts play.example.net --days 35
                """);
        // Adds the actual enum constants after the fixed help text.
        System.out.println("Platforms: " + Arrays.toString(License.Platform.values()));
    }
}
