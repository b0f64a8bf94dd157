package net.lorletix.battlepass.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Firma e verifica delle chiavi di licenza (Ed25519). Solo JDK: la usa anche il LicenseTool.
 *
 * <p>A key is one line, {@code <payload>.<signature>.<check>}: the payload is the ten licence fields, one per
 * line, in UTF-8; payload and signature are URL-safe base64 without padding; the check is the first 8 hex
 * digits of SHA-256 over {@code <payload>.<signature>}, so a key edited by hand shows as TAMPERED rather than
 * as a bad signature. The signature covers the payload bytes exactly as they appear in the key.</p>
 */
public final class LicenseKey {

    private LicenseKey() {
    }

    /*
     * The embedded public key (X.509 SubjectPublicKeyInfo, base64), in three pieces, with its fingerprint.
     *
     * The maker's public key is not in the source. This one is NOT a generated pair: its 32 raw bytes are
     * SHA-256("ShadowBattlePass: a public key whose private half nobody holds.") used as an Ed25519 public
     * key (the phrase was picked because its hash is a valid curve point). Nobody holds the private half,
     * so every key is refused and the plugin runs as the Free edition.
     * PUBLIC_FINGERPRINT = hex(SHA-256(PUBLIC_A + PUBLIC_B + PUBLIC_C)), as LicenseTool keygen prints it.
     */
    private static final String PUBLIC_A = "MCowBQYDK2VwAyEA3FbB";
    private static final String PUBLIC_B = "kpTI7m8IBXcT91t2HqJc";
    private static final String PUBLIC_C = "DAhvK1LBG8vxK57m71M=";
    public static final String PUBLIC_FINGERPRINT = "76085fcad9b0f598d768e7f5ffd2bfe5735b68b759df225390b830a6d7154b4a";

    /** The only licence format this build reads. */
    private static final int VERSION = 1;

    private static final int FIELDS = 10;

    /** Esito della verifica. */
    public enum Status { VALID, MISSING, MALFORMED, TAMPERED, UNSUPPORTED, FORGED }

    /** A verified key: the status and, when {@link #ok()}, the licence. */
    public record Result(Status status, License license) {
        public boolean ok() {
            return status == Status.VALID && license != null;
        }
    }

    /** Signs the licence with the maker's private key and returns the key as one line. */
    public static String sign(License license, PrivateKey privateKey) throws GeneralSecurityException {
        byte[] payload = encode(license).getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(payload);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString(payload) + "." + b64.encodeToString(signer.sign());
        return body + "." + check(body);
    }

    /** Checks a key against the embedded public key. */
    public static Result verify(String key) {
        if (key == null || key.isBlank()) return new Result(Status.MISSING, null);
        String[] parts = key.trim().split("\\.", -1);
        if (parts.length != 3 || !parts[2].matches("[0-9a-f]{8}")) return new Result(Status.MALFORMED, null);
        if (!check(parts[0] + "." + parts[1]).equals(parts[2])) return new Result(Status.TAMPERED, null);

        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getUrlDecoder().decode(parts[0]);
            signature = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException e) {
            return new Result(Status.MALFORMED, null);
        }

        String[] f = new String(payload, StandardCharsets.UTF_8).split("\n", -1);
        License license;
        try {
            if (Integer.parseInt(f[0]) != VERSION) return new Result(Status.UNSUPPORTED, null);
            if (f.length != FIELDS) return new Result(Status.MALFORMED, null);
            license = new License(VERSION, f[1], License.Platform.valueOf(f[2]), f[3], f[4],
                    Long.parseLong(f[5]), Long.parseLong(f[6]), License.Bind.valueOf(f[7]),
                    list(f[8]), new LinkedHashSet<>(list(f[9])));
        } catch (IllegalArgumentException e) {
            return new Result(Status.MALFORMED, null);
        }

        String embedded = PUBLIC_A + PUBLIC_B + PUBLIC_C;
        try {
            // Una chiave pubblica sostituita senza aggiornare l'impronta: il plugin è stato manomesso.
            if (!hex(sha256(embedded.getBytes(StandardCharsets.US_ASCII))).equals(PUBLIC_FINGERPRINT)) {
                return new Result(Status.TAMPERED, null);
            }
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(embedded)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            if (!verifier.verify(signature)) return new Result(Status.FORGED, null);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new Result(Status.FORGED, null);
        }
        return new Result(Status.VALID, license);
    }

    /** Lower-case hex. */
    public static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** The key with most of it hidden, for display. */
    public static String mask(String key) {
        if (key == null || key.isBlank()) return "-";
        String k = key.trim();
        return k.length() <= 12 ? "****" : k.substring(0, 6) + "…" + k.substring(k.length() - 4);
    }

    /* ------------------------------------------------------------------ */

    private static String encode(License l) {
        // Flags sorted: Set.copyOf has no fixed order, the payload must have one.
        List<String> flags = new ArrayList<>(l.flags());
        flags.sort(null);
        return String.join("\n", String.valueOf(l.version()), l.id(), l.platform().name(), l.buyer(), l.owner(),
                String.valueOf(l.issued()), String.valueOf(l.expires()), l.bind().name(),
                String.join(",", l.hosts()), String.join(",", flags));
    }

    private static List<String> list(String joined) {
        if (joined.isEmpty()) return List.of();
        return Arrays.stream(joined.split(",")).map(s -> s.trim().toLowerCase(Locale.ROOT)).toList();
    }

    private static String check(String body) {
        return hex(sha256(body.getBytes(StandardCharsets.US_ASCII))).substring(0, 8);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
