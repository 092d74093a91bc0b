/*
 * Stand-in for the Play billing client, under the names the app calls (no store can be had here).
 * It answers unpaid: nothing is owned and a purchase flow ends cancelled. Only a test may make it
 * report a purchase, through c.setPurchaseForTest.
 */
package com.android.billingclient.api;

/** Acknowledge parameters: the purchase token. */
public class a {
    final String purchaseToken;

    private a(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public a a() {
            // Unlike the library, builds without a token.
            return new a(purchaseToken);
        }
    }
}
