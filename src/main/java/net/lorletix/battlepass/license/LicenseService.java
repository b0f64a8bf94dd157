package net.lorletix.battlepass.license;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.config.ConfigFile;

import org.bukkit.command.CommandSender;

/**
 * La licenza in uso: la chiave salvata nella cartella del plugin ({@code license.key}), verificata
 * all'avvio, e i limiti che ne derivono. Senza una chiave valida il plugin gira come Free.
 *
 * <p>Claim: {@code POST <license.server>/claim} with the form body {@code code=<purchase code>&plugin=
 * ShadowBattlePass&version=<version>}; a 200 answer carries the key as plain text, any other answer carries
 * the reason as plain text.</p>
 */
public final class LicenseService {

    private static final String FILE = "license.key";

    private final BattlePassCore core;
    private final Set<String> noticed = ConcurrentHashMap.newKeySet();
    private volatile License license;
    private volatile Limits limits = Limits.FREE;
    private volatile String key = "";
    private volatile String reason = "license.reason.free";

    public LicenseService(BattlePassCore core) {
        this.core = core;
    }

    /** Reads and checks the stored key, then says in the log which edition runs. */
    public void start() {
        load();
        License found = license;
        if (found != null) {
            core.logger().info("Licence: Premium, " + found.describe() + ".");
        } else {
            core.logger().info("Licence: Free edition (" + Limits.describe(limits.maxTracks()) + " track, "
                    + Limits.describe(limits.maxTiers()) + " tiers, " + Limits.describe(limits.maxPools())
                    + " quest pools)." + (key.isBlank() ? "" : " The stored key was refused: " + reason + "."));
        }
    }

    public void reload() {
        load();
    }

    private void load() {
        File file = new File(core.configs().dataFolder(), FILE);
        String stored = "";
        try {
            if (file.isFile()) stored = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            core.logger().warning("Could not read " + FILE + ": " + e.getMessage());
        }
        LicenseKey.Result result = LicenseKey.verify(stored);
        License found = result.ok() ? result.license() : null;
        String why = reasonOf(result.status());
        if (found != null && found.isExpired()) {
            found = null;
            why = "license.reason.expired";
        } else if (found != null && found.bind() == License.Bind.SERVER && !boundHere(found.hosts())) {
            found = null;
            why = "license.reason.host";
        }
        key = stored;
        license = found;
        limits = found == null ? Limits.FREE : Limits.PREMIUM;
        reason = why;
    }

    /** Returns {@code allowed}; the first refusal of each feature leaves one line in the log. */
    public boolean feature(String label, boolean allowed) {
        if (!allowed && noticed.add(label)) {
            core.logger().info("[free] " + label + " is a Premium feature.");
        }
        return allowed;
    }

    public Limits limits() {
        return limits;
    }

    /** True with Premium; otherwise tells the sender the feature (a lang key) needs Premium. */
    public boolean require(CommandSender sender, String featureKey) {
        if (feature(featureKey.substring(featureKey.lastIndexOf('.') + 1), license != null)) return true;
        core.messages().send(sender, featureKey);
        return false;
    }

    /** Verifies the key and stores it for the next start. */
    public LicenseKey.Result activate(String candidate) {
        LicenseKey.Result result = LicenseKey.verify(candidate);
        if (!result.ok()) return result;
        try {
            Files.writeString(new File(core.configs().dataFolder(), FILE).toPath(), candidate.trim(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            core.logger().warning("Could not write " + FILE + ": " + e.getMessage());
        }
        return result;
    }

    /** Asks the licence server for the key of a purchase and activates it; all feedback goes to the sender. */
    public void claim(CommandSender sender, String code) {
        if (code == null || code.isBlank()) {
            core.messages().send(sender, "license.claim.usage");
            return;
        }
        ConfigFile config = core.configs().main();
        String server = config == null ? "" : config.getString("license.server", "");
        if (server == null || server.isBlank()) {
            core.messages().send(sender, "license.claim.no-server");
            return;
        }
        core.messages().send(sender, "license.claim.asking", "server", server);
        core.scheduler().async(() -> {
            Answer answer = ask(server, code.trim(), core.version());
            core.scheduler().global(() -> {
                if (answer.status() < 0) {
                    core.messages().send(sender, "license.claim.unreachable", "server", server);
                } else if (answer.status() != 200 || answer.body().isBlank()) {
                    core.messages().send(sender, "license.claim.refused", "reason",
                            answer.body().isBlank() ? "HTTP " + answer.status() : answer.body());
                } else {
                    LicenseKey.Result result = activate(answer.body());
                    if (!result.ok()) {
                        core.messages().send(sender, reasonOf(result.status()));
                        return;
                    }
                    License found = result.license();
                    core.messages().send(sender, "license.command.accepted",
                            "who", found.owner().isBlank() ? found.buyer() : found.owner());
                    core.messages().send(sender, "license.command.restart");
                }
            });
        });
    }

    /** The server's answer: HTTP status (-1 = not reached) and the first line of the body. */
    private record Answer(int status, String body) {}

    private static Answer ask(String server, String code, String version) {
        String form = "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + "&plugin=ShadowBattlePass&version=" + URLEncoder.encode(version, StandardCharsets.UTF_8);
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(server.replaceAll("/+$", "") + "/claim"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            String body = response.body() == null ? "" : response.body().strip();
            int newline = body.indexOf('\n');
            return new Answer(response.statusCode(), newline < 0 ? body : body.substring(0, newline).strip());
        } catch (IOException | IllegalArgumentException e) {
            return new Answer(-1, "");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Answer(-1, "");
        }
    }

    /** State for {@code /bpa license}. */
    public String describe() {
        License found = license;
        return found == null ? "Free" : "Premium - " + found.describe();
    }

    public License license() {
        return license;
    }

    public String key() {
        return key;
    }

    /** The fingerprint of the public key this build checks keys against. */
    public String fingerprint() {
        return LicenseKey.PUBLIC_FINGERPRINT;
    }

    /** The lang key saying why the edition is what it is. */
    public String reasonKey() {
        return reason;
    }

    private static String reasonOf(LicenseKey.Status status) {
        return switch (status) {
            case VALID -> "license.reason.valid";
            case MISSING -> "license.reason.free";
            case MALFORMED -> "license.reason.malformed";
            case TAMPERED -> "license.reason.tampered";
            case UNSUPPORTED -> "license.reason.unsupported";
            case FORGED -> "license.reason.forged";
        };
    }

    /** Whether one of the licence hosts names this machine (host name or one of its addresses). */
    private static boolean boundHere(List<String> hosts) {
        if (hosts.isEmpty()) return true;
        Set<String> here = new HashSet<>();
        try {
            InetAddress local = InetAddress.getLocalHost();
            here.add(local.getHostName().toLowerCase(Locale.ROOT));
            here.add(local.getHostAddress());
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    here.add(address.getHostAddress().toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException e) {
            return false;
        }
        for (String host : hosts) {
            if (here.contains(host.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
