/*
 * Stand-in for the Play billing client, under the names the app calls (no store can be had here).
 * It answers unpaid: nothing is owned and a purchase flow ends cancelled. Only a test may make it
 * report a purchase, through c.setPurchaseForTest.
 */
package com.android.billingclient.api;

/** SKU details. */
public class l {
    private final String sku;
    private final String price;

    l(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /** SKU. */
    public String b() { return sku; }
    /** Formatted price. */
    public String d() { return price; }
}
