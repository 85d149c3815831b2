package dev.velrilor.libs.socketio.client;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wrapper to handle acknowledgement timeouts.
 */
public abstract class AckWithTimeout implements Ack {
    private final long timeout;
    private final Timer timer = new Timer();

    public AckWithTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public final void call(Object ... data) {
        // Received an ACK => stop the timer
        timer.cancel();
        onSuccess(data);
    }

    public final void schedule(TimerTask timerTask) {
        timer.schedule(timerTask, timeout);
    }


    /** Handler which will be called once the ack is triggered in time. */
    public abstract void onSuccess(Object ... data);

    /** Handler which will be called if the timeout occurs. */
    public abstract void onTimeout();

    /**
     * Helper method so you can stop the timer when the response comes.
     */
    public final void cancelTimer() {
        timer.cancel();
    }
}
