// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served on Maven Central): called members only.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
