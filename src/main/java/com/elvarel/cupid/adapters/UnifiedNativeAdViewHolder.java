/*
 * The constructor casts the item's root view to UnifiedNativeAdView, so a layout with any other
 * root throws ClassCastException. It registers all seven asset views once per holder rather than
 * on every bind, and getAdView hands the registered view out.
 */
package com.elvarel.cupid.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvarel.cupid.R;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Holds ad_unified, whose root is the ad view, with its asset views registered on it.
 */
public class UnifiedNativeAdViewHolder extends RecyclerView.ViewHolder {
    private final UnifiedNativeAdView adView;

    public UnifiedNativeAdViewHolder(View view) {
        super(view);
        adView = (UnifiedNativeAdView) view;
        adView.setHeadlineView(view.findViewById(R.id.ad_headline));
        adView.setBodyView(view.findViewById(R.id.ad_body));
        adView.setCallToActionView(view.findViewById(R.id.ad_call_to_action));
        adView.setIconView(view.findViewById(R.id.ad_icon));
        adView.setStoreView(view.findViewById(R.id.ad_store));
        adView.setStarRatingView(view.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(view.findViewById(R.id.ad_advertiser));
    }

    public UnifiedNativeAdView getAdView() {
        return adView;
    }
}
