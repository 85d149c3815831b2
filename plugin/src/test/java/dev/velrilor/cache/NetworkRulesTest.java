/*
 * Checks the reconnect delay schedule, whose jitter source is passed in so the numbers are fixed,
 * and the handshake parameters signed with HMAC-SHA256.
 */
package dev.velrilor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The reconnect schedule and the handshake signature. */
class NetworkRulesTest {

    @Test
    void backoffDoublesUpToMaxWithJitterAndResets() {
        // With jitter 0.0 each delay is three quarters of the base: 1000 gives 750 and doubles up
        // to 6000, three quarters of the 8000 cap, and reset starts again at 750.
        Backoff low = new Backoff(1000, 8000, () -> 0.0);
        long[] expected = {750, 1500, 3000, 6000, 6000};
        for (long delay : expected) assertEquals(delay, low.nextDelay());
        assertEquals(5, low.getAttempts());
        low.reset();
        assertEquals(750, low.nextDelay());

        Backoff high = new Backoff(1000, 8000, () -> 1.0);
        for (int i = 0; i < 10; i++) high.nextDelay();
        // With jitter 1.0 the capped base is scaled by 1.25, so 8000 becomes 10000.
        assertEquals(10000, high.nextDelay());
        // The floor of min / 2 holds even where max lies below min.
        assertEquals(50, new Backoff(100, 40, () -> 0.0).nextDelay());
    }

    @Test
    void authParamsAreSignedOverKeyIdTimestampAndNonce() throws Exception {
        // The key id is the first 16 hex digits of the SHA-256 digest; nonces are 32 lowercase hex
        // digits and differ between calls.
        assertEquals("ba7816bf8f01cfea", AuthSigner.sha256Prefix("abc"));
        String nonce = AuthSigner.newNonce();
        assertTrue(nonce.matches("[0-9a-f]{32}"));
        assertNotEquals(nonce, AuthSigner.newNonce());

        Map<String, String> auth = AuthSigner.authParams("s3cret", "k1", 42L, "n0");
        // The map keeps insertion order. The signature is the lowercase hex HMAC of key id,
        // timestamp and nonce joined by dots, as recomputed below, and changing only the timestamp
        // changes it.
        assertEquals("[protocolVersion, serverId, timestamp, nonce, signature]", auth.keySet().toString());
        assertEquals("1", auth.get("protocolVersion"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal("k1.42.n0".getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), auth.get("signature"));
        assertNotEquals(auth.get("signature"), AuthSigner.authParams("s3cret", "k1", 43L, "n0").get("signature"));
    }
}
