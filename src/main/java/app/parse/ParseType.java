package app.parse;

/**
 * The type token HttpApiClient takes: callers pass an anonymous subclass naming the reply they
 * expect, and ResponseParser reads the reply into an ApiResponse.
 */
public abstract class ParseType {
}
