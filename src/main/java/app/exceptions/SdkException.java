/*
 * Unchecked, with code and ids as public final fields, so handlers can report the failed bid
 * without parsing the message.
 */
package app.exceptions;

/**
 * A reply that carries no ad, with the error code and the bid and request ids it came with.
 */
public class SdkException extends RuntimeException {
    public final int code;
    public final String bidId;
    public final String requestId;

    public SdkException(int code, String message, String bidId, String requestId) {
        super(message);
        this.code = code;
        this.bidId = bidId;
        this.requestId = requestId;
    }
}
