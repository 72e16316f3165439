// Stand-in for Google User Messaging Platform (com.google.android.ump, not served on Maven Central): called members only.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
