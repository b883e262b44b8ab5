/*
 * A no-argument callback that sets AdsActivity.mShouldWaitBeforeShowingNextInterstitial to false.
 */
package com.pellafen.shared

internal object PauseInterstitialAdsCallback : () -> Unit {
    override fun invoke() {
        AdsActivity.mShouldWaitBeforeShowingNextInterstitial = false
    }
}
