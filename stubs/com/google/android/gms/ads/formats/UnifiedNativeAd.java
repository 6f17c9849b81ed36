// Stand-in for Google Mobile Ads' UnifiedNativeAd (not served here): a placeholder with fixed
// texts and no icon, store, rating or advertiser.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd extends NativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public String getHeadline() { return "Placeholder ad"; }
    public String getBody() { return "Ads are not served here."; }
    public String getCallToAction() { return "Open"; }
    public NativeAd.Image getIcon() { return null; }
    public String getStore() { return null; }
    public Double getStarRating() { return null; }
    public String getAdvertiser() { return null; }
}
