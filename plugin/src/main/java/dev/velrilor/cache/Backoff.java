package dev.velrilor.cache;

import java.util.function.DoubleSupplier;

/**
 * Reconnect delay with exponential backoff and jitter. Kept separate from the client so the
 * schedule is testable without a live socket — the first retry is near {@code min}, every
 * further attempt doubles, capping at {@code max}. The 0.75–1.25 jitter spreads the retries of
 * a whole plugin fleet instead of hammering the gateway in lockstep after an outage.
 */
public final class Backoff
{

    private final long min;
    private final long max;
    private final DoubleSupplier random;
    private int attempts;

    public Backoff(long min, long max)
    {
        this(min, max, Math::random);
    }

    public Backoff(long min, long max, DoubleSupplier random)
    {
        this.min = min;
        this.max = max;
        this.random = random;
    }

    /** Next delay in ms; advances the attempt counter. Never below {@code min / 2}. */
    public long nextDelay()
    {
        // The exponent stops at 30, so the product stays finite even when min is 0. With min 1000
        // and max 60000, the bases are 1000, 2000, 4000 and so on, reaching 60000 from the seventh
        // call.
        final double base = Math.min(this.max, this.min * Math.pow(2, Math.min(this.attempts, 30)));
        this.attempts++;
        final double jitter = 0.75 + this.random.getAsDouble() * 0.5;
        // The result lies between min / 2 (integer division) and max * 1.25. For example, a base
        // of 1000 with random 0 gives 750.
        return Math.max(this.min / 2, Math.round(Math.min(this.max * 1.25, base * jitter)));
    }

    public void reset()
    {
        this.attempts = 0;
    }

    public int getAttempts()
    {
        return this.attempts;
    }

}
