/*
 * Unchecked, so callers need no throws clause. The three-argument constructor leaves trackBackData
 * null, for failures tied to no bid.
 */
package app.errors;

import com.tapsdk.tapad.model.entities.TrackBackData;

/**
 * A failed server call: the HTTP status or the server's error code, its message, the reply text
 * or a description, and the ids of the bid it belongs to when there is one.
 */
public class ApiException extends RuntimeException {
    public final int statusCode;
    public final String body;
    public final TrackBackData trackBackData;

    public ApiException(int statusCode, String message, String body) {
        this(statusCode, message, body, null);
    }

    public ApiException(int statusCode, String message, String body, TrackBackData trackBackData) {
        super(message);
        this.statusCode = statusCode;
        this.body = body;
        this.trackBackData = trackBackData;
    }
}
