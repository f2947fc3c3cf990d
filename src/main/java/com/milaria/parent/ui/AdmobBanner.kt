/*
 * Shows a standard-size banner ad in Compose by hosting an AdView inside a FrameLayout through
 * AndroidView. The factory builds the view and loads the ad once, when the view is created.
 * onRelease later finds the ad view as child 0 of that frame.
 */
package com.milaria.parent.ui

import android.widget.FrameLayout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

private const val REAL_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
private const val TEST_BANNER = "ca-app-pub-3940256099942544/6300978111"

@Composable
fun AdmobBanner(modifier: Modifier = Modifier) {
    val adUnitId = REAL_BANNER
    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { context ->
            FrameLayout(context).apply {
                // Size and unit id are set before loadAd, since the ad request uses them.
                val adView = AdView(context).apply {
                    setAdSize(AdSize.BANNER)
                    this.adUnitId = adUnitId
                    loadAd(AdRequest.Builder().build())
                }
                // The ad view is the frame's only child, so onRelease finds it at index 0.
                addView(adView)
            }
        },
        // Leaving the composition ends the ad view, so its loading and context are let go.
        onRelease = { (it.getChildAt(0) as AdView).destroy() },
    )
}
