/*
 * Stand-in for Google's mobile ads SDK (no ad service can be had here).
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A native ad: a plain placeholder view that reports loaded. */
public class NativeExpressAdView extends PlaceholderAdView {
    public NativeExpressAdView(Context context) {
        super(context, "Native ad");
    }
}
