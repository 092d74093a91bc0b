/*
 * Stand-in for the Play billing client, under the names the app calls (no store can be had here).
 * It answers unpaid: nothing is owned and a purchase flow ends cancelled. Only a test may make it
 * report a purchase, through c.setPurchaseForTest.
 */
package com.android.billingclient.api;

/** Billing flow parameters: the SKU to buy. */
public class f {
    final l skuDetails;

    private f(l skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder e() {
        return new Builder();
    }

    public static class Builder {
        private l skuDetails;

        public Builder a(l skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public f a() {
            return new f(skuDetails);
        }
    }
}
