/*
 * Stand-in for the Play billing client, under the names the app calls (no store can be had here).
 * It answers unpaid: nothing is owned and a purchase flow ends cancelled. Only a test may make it
 * report a purchase, through c.setPurchaseForTest.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The billing client. */
public class c {
    static final String PRICE = "US$ 2.99";

    private static j sTestPurchase;

    private final k listener;
    private boolean connected;

    private c(k listener) {
        this.listener = listener;
    }

    /** For tests only: the store reports this purchase (owned, and the answer to a purchase flow). */
    public static void setPurchaseForTest(j purchase) {
        sTestPurchase = purchase;
    }

    public static Builder a(Context context) {
        return new Builder();
    }

    public static class Builder {
        private k listener;

        /** Enables pending purchases. */
        public Builder a() {
            return this;
        }

        public Builder a(k listener) {
            this.listener = listener;
            return this;
        }

        public c b() {
            return new c(listener);
        }
    }

    /** Starts the connection: set up at once. */
    public void a(e stateListener) {
        // Answers at once; the library answers asynchronously.
        connected = true;
        stateListener.onBillingSetupFinished(new g(g.OK));
    }

    /** Ends the connection. */
    public void a() {
        connected = false;
    }

    /** Owned purchases of the type. */
    public j.a a(String skuType) {
        // skuType is ignored.
        List<j> purchases = sTestPurchase == null ? Collections.<j>emptyList() : Collections.singletonList(sTestPurchase);
        return new j.a(purchases);
    }

    /** Details of the SKUs asked for. */
    public void a(m params, n listener) {
        // Any SKU, known or not, gets details at PRICE; the library skips unknown ones.
        List<l> details = new ArrayList<l>();
        for (String sku : params.skus) {
            details.add(new l(sku, PRICE));
        }
        listener.onSkuDetailsResponse(new g(g.OK), details);
    }

    /** The purchase flow: cancelled by the user, unless a test set a purchase. */
    public g a(Activity activity, f params) {
        if (sTestPurchase != null) {
            listener.onPurchasesUpdated(new g(g.OK), Collections.singletonList(sTestPurchase));
        } else {
            listener.onPurchasesUpdated(new g(g.USER_CANCELED), null);
        }
        return new g(connected ? g.OK : -1);
    }

    /** Acknowledges a purchase. */
    public void a(a params, b listener) {
        if (sTestPurchase != null && sTestPurchase.b().equals(params.purchaseToken)) {
            sTestPurchase.acknowledge();
        }
        listener.onAcknowledgePurchaseResponse(new g(g.OK));
    }
}
