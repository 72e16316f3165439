// Stand-in for Meta Audience Network (com.facebook.ads, not served on Maven Central): called members only.
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's start with the placement ids the app will show; it completes at once.
 */
public class AudienceNetworkAds {
    private static final List<String> placementIds = new ArrayList<>();

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    /** The placement ids the SDK was started with. */
    public static List<String> getPlacementIds() {
        return new ArrayList<>(placementIds);
    }

    public static void reset() {
        placementIds.clear();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();
    }

    public static class InitSettingsBuilder {
        private final List<String> ids = new ArrayList<>();
        private InitListener listener;

        public InitSettingsBuilder withPlacementIds(List<String> placementIds) {
            ids.addAll(placementIds);
            return this;
        }

        public InitSettingsBuilder withInitListener(InitListener initListener) {
            listener = initListener;
            return this;
        }

        public void initialize() {
            placementIds.clear();
            placementIds.addAll(ids);
            if (listener != null) {
                listener.onInitialized(() -> true);
            }
        }
    }
}
