/*
 * Stand-in for the Play billing client, under the names the app calls (no store can be had here).
 * It answers unpaid: nothing is owned and a purchase flow ends cancelled. Only a test may make it
 * report a purchase, through c.setPurchaseForTest.
 */
package com.android.billingclient.api;

import java.util.List;

/** Purchases updated listener. */
public interface k {
    void onPurchasesUpdated(g billingResult, List<j> purchases);
}
