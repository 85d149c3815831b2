package dev.velrilor.libs.socketio.client;

public interface Ack {
    /**
     * Process a callback with the given data array.
     */
    void call(Object ... data);
}
