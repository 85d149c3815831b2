/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package dev.velrilor.libs.socketio.parser;

public class DecodingException extends RuntimeException {
    public DecodingException(String message) {
        super(message);
    }
}
