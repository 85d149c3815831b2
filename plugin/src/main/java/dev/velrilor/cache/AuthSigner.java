/*
 * Builds the signed handshake for a gateway connection. authParams stores the protocol version,
 * key id, caller-supplied timestamp and nonce, then adds an HMAC-SHA256 signature computed by
 * hmacSha256 with the secret as key. toHex is the shared lowercase hex encoder behind the
 * signature, the newNonce value and the sha256Prefix digest. Failures to obtain an algorithm
 * surface as IllegalStateException.
 */
package dev.velrilor.cache;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The plugin half of the gateway's HMAC handshake. {@code ts} is unix milliseconds to match
 * {@link System#currentTimeMillis()}; the nonce is 32 random hex chars.
 */
public final class AuthSigner
{

    /**
     * One shared SecureRandom serves every nonce; SecureRandom is thread-safe, so concurrent
     * callers need no lock.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final int PROTOCOL_VERSION = 1;

    private AuthSigner() {}

    private static String toHex(byte[] bytes)
    {
        final char[] digits = "0123456789abcdef".toCharArray();
        final char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two chars, high nibble first; masking with 0xF drops sign
            // extension, so byte -1 (0xFF) yields "ff" instead of a negative index.
            out[i * 2] = digits[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = digits[bytes[i] & 0xF];
        }
        return new String(out);
    }

    public static String hmacSha256(String secret, String keyId, long ts, String nonce)
    {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Fields are joined with dots, e.g. keyId "a", ts 1000, nonce "n" signs the text
            // "a.1000.n".
            return toHex(mac.doFinal((keyId + "." + ts + "." + nonce).getBytes(StandardCharsets.UTF_8)));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 is not available", e);
        }
    }

    /** First 16 hex chars of a SHA-256 digest. */
    public static String sha256Prefix(String input)
    {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // Sixteen hex chars cover the first 8 bytes of the 32-byte digest.
            return toHex(hash).substring(0, 16);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    public static String newNonce()
    {
        // Sixteen random bytes give the 32 hex chars toHex returns.
        final byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return toHex(bytes);
    }

    /** Connection auth params for socket.io, signed with the given timestamp and nonce. */
    public static Map<String, String> authParams(String secret, String keyId, long ts, String nonce)
    {
        final Map<String, String> auth = new LinkedHashMap<>();
        auth.put("protocolVersion", Integer.toString(PROTOCOL_VERSION));
        auth.put("serverId", keyId);
        auth.put("timestamp", Long.toString(ts));
        auth.put("nonce", nonce);
        // The signature uses the same ts and nonce stored above, so the map's fields and its
        // signature always match.
        auth.put("signature", hmacSha256(secret, keyId, ts, nonce));
        return auth;
    }

}
