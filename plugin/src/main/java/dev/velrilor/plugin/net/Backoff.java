package dev.velrilor.plugin.net;

import java.util.function.DoubleSupplier;

/**
 * Exponentielles Backoff mit Jitter für erneute Verbindungsversuche.
 * Reine Mathematik ohne IO – testbar.
 */
public final class Backoff {

    private final long minMs;
    private final long maxMs;
    private final DoubleSupplier random;
    private int attempt;

    public Backoff(long minMs, long maxMs) {
        this(minMs, maxMs, Math::random);
    }

    public Backoff(long minMs, long maxMs, DoubleSupplier random) {
        this.minMs = minMs;
        this.maxMs = maxMs;
        this.random = random;
    }

    /** Nächste Wartezeit in Millisekunden; erhöht den Versuchszähler. */
    public long next() {
        // Schutz vor Überlauf der Exponentialfunktion.
        double base = Math.min(maxMs, minMs * Math.pow(2, Math.min(attempt, 30)));
        attempt++;
        // Factor in [0.75, 1.25); result capped at 1.25 × maxMs and never below minMs / 2.
        double jitter = 0.75 + random.getAsDouble() * 0.5; // ±25 % Streuung
        return Math.max(minMs / 2, Math.round(Math.min(maxMs * 1.25, base * jitter)));
    }

    public void reset() {
        attempt = 0;
    }

    /** Anzahl seit dem letzten Reset begangener Wiederholungsversuche. */
    public int attempts() {
        return attempt;
    }
}
