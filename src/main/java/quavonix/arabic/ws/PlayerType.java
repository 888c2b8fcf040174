/*
 * A one-value enum: STREAM is the only mode a screen can have.
 */
package quavonix.arabic.ws;

/** How a screen plays its tracks. */
public enum PlayerType {
    STREAM
}
