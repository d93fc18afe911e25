/*
 * Stand-in for Google Mobile Ads, which is not rebuilt here: no network and nothing is drawn.
 * loadAd marks the ad loaded; show logs it, marks it not loaded and calls onAdClosed, as when the
 * user closes the ad.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        Log.i("InterstitialAd", "shown $adUnitId")
        isLoaded = false
        adListener?.onAdClosed()
    }
}
