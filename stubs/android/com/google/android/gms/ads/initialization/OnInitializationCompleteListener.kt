/* Stand-in for Google Mobile Ads (see MobileAds.kt): the initialization callback. */
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

class InitializationStatus
