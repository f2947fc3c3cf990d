/*
 * Stand-in for Google Mobile Ads, which no registry serves here: only the members ParentApp and
 * AdmobBanner call. Initializing does nothing, and the banner is a plain placeholder view that
 * loads no ad.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) {}
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object { @JvmField val BANNER = AdSize(320, 50) }
}

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

/** The banner's place: a grey strip of the ad size with the word 광고. */
class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""

    init {
        text = "광고"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(size: AdSize) { setHeight((size.height * resources.displayMetrics.density).toInt()) }

    fun loadAd(request: AdRequest) {}

    fun destroy() {}
}
