/*
 * Stand-in for the Play billing client, under the names the app calls (no store can be had here).
 * It answers unpaid: nothing is owned and a purchase flow ends cancelled. Only a test may make it
 * report a purchase, through c.setPurchaseForTest.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** SKU details query parameters. */
public class m {
    final List<String> skus;
    final String type;

    private m(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static a c() {
        return new a();
    }

    public static class a {
        private List<String> skus = new ArrayList<String>();
        private String type;

        public a a(List<String> skus) {
            this.skus = new ArrayList<String>(skus);
            return this;
        }

        public a a(String type) {
            this.type = type;
            return this;
        }

        public m a() {
            return new m(skus, type);
        }
    }
}
