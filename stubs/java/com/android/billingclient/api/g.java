/*
 * Stand-in for the Play billing client, under the names the app calls (no store can be had here).
 * It answers unpaid: nothing is owned and a purchase flow ends cancelled. Only a test may make it
 * report a purchase, through c.setPurchaseForTest.
 */
package com.android.billingclient.api;

/** Billing result: 0 OK, 1 user cancelled. */
public class g {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private final int responseCode;

    public g(int responseCode) {
        this.responseCode = responseCode;
    }

    public int a() {
        return responseCode;
    }
}
