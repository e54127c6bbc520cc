// Stand-in for Google Mobile Ads, which no registry here serves: only the members MainActivity calls.
package com.google.android.gms.ads;

public class LoadAdError {
}
