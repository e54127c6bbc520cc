// Stand-in for Google Mobile Ads, which no registry here serves: only the members MainActivity calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** No ad service to start here. */
    public static void initialize(Context context) {
    }
}
