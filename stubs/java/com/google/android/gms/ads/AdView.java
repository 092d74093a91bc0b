/*
 * Stand-in for Google's mobile ads SDK (no ad service can be had here).
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A banner: a plain placeholder view that reports loaded. */
public class AdView extends PlaceholderAdView {
    public AdView(Context context) {
        super(context, "Ad");
    }
}
