package net.lorletix.battlepass.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Every key is refused, each with its own status. Keys are signed with a throwaway private key. */
class LicenseKeyTest {

    /**
     * This key is generated fresh on every run. The tests expect a key signed with it to fail
     * verification as FORGED.
     */
    private static final PrivateKey THROWAWAY;

    static {
        try {
            THROWAWAY = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the format version varies: 1 is accepted as a format, and 2 is expected to be
     * UNSUPPORTED. The licence runs for 365 days from today.
     */
    private static License licence(int version) {
        long today = LocalDate.now().toEpochDay();
        return new License(version, "BP-2026-0001", License.Platform.SPIGOT, "123456", "Name Surname",
                today, today + 365, License.Bind.NONE, List.of(), Set.of("universal", "beta"));
    }

    /**
     * Every status check also asserts that the key was refused.
     */
    private static LicenseKey.Status status(String key) {
        LicenseKey.Result result = LicenseKey.verify(key);
        assertFalse(result.ok());
        return result.status();
    }

    @Test
    void keySignedByAnotherPrivateKeyIsForged() throws Exception {
        assertEquals(LicenseKey.Status.FORGED, status(LicenseKey.sign(licence(1), THROWAWAY)));
    }

    @Test
    void missingAndMalformedKeys() {
        assertEquals(LicenseKey.Status.MISSING, status(null));
        assertEquals(LicenseKey.Status.MISSING, status("  "));
        // A key has three dot-separated parts: the base64url payload, the signature, and an
        // 8-hex-digit check. The payload here has too few lines to be a licence.
        assertEquals(LicenseKey.Status.MALFORMED, status("not-a-licence-key"));
        // Well-formed frame, payload that is not a licence.
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString("1\nonly-two".getBytes(StandardCharsets.UTF_8))
                + ".AAAA";
        // The check is the first 8 hex digits of SHA-256 over "payload.signature". Computing it
        // correctly lets the frame pass, so only the payload fails.
        String check = LicenseKey.hex(sha256(body)).substring(0, 8);
        assertEquals(LicenseKey.Status.MALFORMED, status(body + "." + check));
    }

    @Test
    void editedPayloadIsTampered() throws Exception {
        // split takes a regular expression, so the dot is escaped.
        String[] parts = LicenseKey.sign(licence(1), THROWAWAY).split("\\.");
        String payload = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)
                .replace("Name Surname", "Someone Else");
        String edited = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        // The signature and check parts are reused unchanged from the signed key, so only the
        // payload differs.
        assertEquals(LicenseKey.Status.TAMPERED, status(edited + "." + parts[1] + "." + parts[2]));
    }

    @Test
    void otherFormatVersionIsUnsupported() throws Exception {
        assertEquals(LicenseKey.Status.UNSUPPORTED, status(LicenseKey.sign(licence(2), THROWAWAY)));
    }

    /**
     * The hashed text is base64url and dots only, so ASCII encoding covers every character.
     */
    private static byte[] sha256(String text) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
