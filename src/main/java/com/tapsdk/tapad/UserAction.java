/*
 * Immutable record of one reported action. All four values are kept exactly as given, with no
 * check on type, amount or win status.
 */
package com.tapsdk.tapad;

/**
 * One player action that the game reports (UserActionReporter).
 */
public class UserAction {
    public final int actionType;
    /** milliseconds since the epoch */
    public final long actionTime;
    public final long amount;
    public final int winStatus;

    public UserAction(int actionType, long actionTime, long amount, int winStatus) {
        this.actionType = actionType;
        this.actionTime = actionTime;
        this.amount = amount;
        this.winStatus = winStatus;
    }
}
