/*
 * Stand-in for the Play billing client, under the names the app calls (no store can be had here).
 * It answers unpaid: nothing is owned and a purchase flow ends cancelled. Only a test may make it
 * report a purchase, through c.setPurchaseForTest.
 */
package com.android.billingclient.api;

import java.util.List;

/** A purchase. */
public class j {
    public static final int PURCHASED = 1;

    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private boolean acknowledged;
    private final String originalJson;
    private final String signature;

    /**
     * Fields are set apart from the JSON, which the library parses them from; they may disagree.
     */
    public j(String sku, String purchaseToken, int purchaseState, boolean acknowledged, String originalJson, String signature) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** SKU. */
    public String a() { return sku; }
    /** Purchase token. */
    public String b() { return purchaseToken; }
    /** Purchase state (1: purchased). */
    public int c() { return purchaseState; }
    /** Whether it is acknowledged. */
    public boolean d() { return acknowledged; }
    /** The purchase's original JSON. */
    public String e() { return originalJson; }
    /** The store's signature of the JSON. */
    public String f() { return signature; }

    void acknowledge() { acknowledged = true; }

    /** Purchases query result. */
    public static class a {
        private final List<j> purchases;

        a(List<j> purchases) {
            this.purchases = purchases;
        }

        public List<j> a() { return purchases; }
    }
}
