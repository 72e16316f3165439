// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served on Maven Central): called members only.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
