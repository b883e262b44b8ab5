/*
 * Adds Google Mobile Ads to AdsActivity. initializeAdsSdk starts the SDK, then loads a banner,
 * which is either an anchored adaptive AdView sized after the first layout pass or a View passed
 * in; the banner then follows the activity's pause, resume and destroy. maybeLoadInterstitialAd
 * loads an interstitial when none is held or the held one is over an hour old, and
 * showInterstitialAd displays it. After an interstitial is dismissed, the user may be offered ad
 * removal, at most once per 24 hours, with the prompt time kept in mPrefs. handlePurchases
 * acknowledges purchased items through mBillingHelper.
 */
package com.pellafen.shared

import android.content.DialogInterface
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.concurrent.TimeUnit

open class AdmobAdsActivity : AdsActivity() {
    /**
     * Null means no interstitial is ready. The load callback sets it; showing the ad, failing to
     * show it or failing to load clears it.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Wall-clock milliseconds of the last successful interstitial load, used for the one-hour
     * staleness check.
     */
    private var mInterstitialAdLoadTime: Long = 0
    private var mBannerAdView: AdView? = null
    /**
     * Makes the global layout listener size and load the banner only once.
     */
    private var mInitialLayoutComplete = false

    /**
     * Turns the container's root view width into dp, falling back to the display width when the
     * root has not been measured yet. For example, 1080 px at density 2.75 gives 392.7, which
     * truncates to 392 dp.
     */
    private val mAnchoredAdaptiveBannerAdSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density
            var adWidthPixels =
                findViewById<View>(anchoredAdaptiveBannerAdViewResourceId).rootView.width.toFloat()

            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels / density).toInt()

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    override fun onPause() {
        if (mBannerAdView != null) mBannerAdView!!.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (mBannerAdView != null) mBannerAdView!!.resume()
    }

    override fun onDestroy() {
        if (mBannerAdView != null) mBannerAdView!!.destroy()
        super.onDestroy()
    }

    override fun initializeAdsSdk(adView: View?) {
        // The banner loads in the completion callback, so it never loads before the SDK has
        // finished initializing.
        MobileAds.initialize(this) {
            if (adView != null) {
                loadBannerAd(adView)
            }
        }

        MobileAds.setAppMuted(true)

        val testDeviceIds = listOf(
            "B3EEABB8EE11C2BE770B684D95219ECB",
            "36FCE5CA8F36029B483B38C9D1607E47",
            "92C33C590F8B644C231E7639CAB96D61",
            "C165EC971B7D48A7EEB38EF7B79E34CD",
            "1DA100BDE8516D42F1855E7C65299F3B",
            "D654E384DB4EFDE4073633DB09E32B86"
        )
        // Every later ad request uses this configuration, which marks the listed device ids as
        // test devices.
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)
    }

    override fun isAdSdkInitialized(): Boolean {
        // Readiness is judged by whether a banner view exists, not by initialization finishing, so
        // this stays false until loadBannerAd has assigned a view.
        return mBannerAdView != null
    }

    override fun hideAdView() {
        mBannerAdView?.visibility = View.GONE
    }

    override fun showAdView() {
        mBannerAdView?.visibility = View.VISIBLE
    }

    override fun maybeLoadInterstitialAd() {
        // A reload happens when no ad is held or the held one is older than one hour. For example,
        // an ad loaded 61 minutes ago is replaced.
        if (mInterstitialAd == null ||
            System.currentTimeMillis() - mInterstitialAdLoadTime > TimeUnit.HOURS.toMillis(1)) {
            // Set the fullscreen ad callbacks.
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // A default of 0 means a user who has never been prompted always passes
                        // the 24-hour check.
                        val upgradePromptLastShown = this@AdmobAdsActivity.mPrefs.getLong("upgrade_prompt_last_shown", 0)

                        if (System.currentTimeMillis() - upgradePromptLastShown >= TimeUnit.HOURS.toMillis(24)) {
                            // mInterstitialCountThisSession is raised when an ad shows, before it
                            // is dismissed. The offer therefore comes after the first interstitial
                            // of the session and after every fifth one (5, 10, 15, …).
                            if (mInterstitialCountThisSession == 1 || mInterstitialCountThisSession % 5 == 0) {
                                offerRemovalOfAds()
                            }
                        }
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.e("AdmobAdsActivity", "Interstitial ad failed to show: " + adError.message)
                        // Clearing the reference lets the next maybeLoadInterstitialAd call load a
                        // fresh ad.
                        mInterstitialAd = null
                    }

                    override fun onAdShowedFullScreenContent() {
                        // An interstitial is shown only once, so the reference is dropped and a
                        // replacement load starts at once.
                        mInterstitialAd = null
                        mInterstitialCountThisSession++
                        mShouldBeginShowingInterstitialAds = false
                        maybeLoadInterstitialAd()
                        retrieveAdRemovalPrice()
                    }

                    override fun onAdClicked() {
                        pauseInterstitialAds(5 * 60 * 1000) // Five minutes
                    }
                }

            val adLoadCallback: InterstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The load time feeds the hour check. The full-screen callback is attached to
                    // each newly loaded ad so that its dismissal and show events update this
                    // activity.
                    mInterstitialAd = interstitialAd
                    mInterstitialAdLoadTime = System.currentTimeMillis()
                    mInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                    retrieveAdRemovalPrice()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    Log.i("AdmobAdsActivity", "Interstitial ad failed to load: " + loadAdError.message)
                    mInterstitialAd = null
                }
            }

            // RuntimeException and OutOfMemoryError from the load call are logged and leave no ad
            // held, so a later call tries again.
            try {
                InterstitialAd.load(
                    this,
                    getString(R.string.admob_ad_unit_id_interstitial_ad),
                    adRequest, adLoadCallback
                )
            } catch (e: RuntimeException) {
                Log.i("AdmobAdsActivity", "Caught RuntimeException trying to load ad")
                mInterstitialAd = null
            } catch (e: OutOfMemoryError) {
                Log.i("AdmobAdsActivity", "Caught OutOfMemoryError trying to load ad")
                mInterstitialAd = null
            }
        }
    }

    /**
     * Each read builds a new request.
     */
    private val adRequest: AdRequest
        get() = AdRequest.Builder().build()

    /**
     * Subclasses can override this to block showing; by default it always allows it.
     */
    open fun isMeetConditionsToShowInterstitialAd(): Boolean {
        return true
    }

    open fun offerRemovalOfAds() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.remove_ads)

        var promptMessage: String
        // The price appears in the message only when adRemovalPrice holds non-empty text;
        // otherwise the message without a price is used.
        if (adRemovalPrice != null && adRemovalPrice!!.length > 0) {
            promptMessage = getString(R.string.remove_ads_prompt_message_with_price, adRemovalPrice)
        } else {
            promptMessage = getString(R.string.remove_ads_prompt_message_without_price)
        }

        dialog.setMessage(promptMessage)
        dialog.setPositiveButton(android.R.string.ok
        ) { _: DialogInterface?, _: Int -> this@AdmobAdsActivity.removeAds() }
        dialog.setNegativeButton(android.R.string.cancel, null)
        // The prompt time is saved as soon as the dialog is shown, whatever the user picks, and it
        // is this value that the 24-hour check in onAdDismissedFullScreenContent reads.
        dialog.show()

        // Record the time the upgrade prompt was last shown
        mPrefs.edit().putLong("upgrade_prompt_last_shown",
            System.currentTimeMillis()).apply()
    }

    /**
     * A null list is ignored. Purchases that are PURCHASED and not yet acknowledged are collected
     * first, then each is acknowledged by its token. Nothing is sent if mBillingHelper is null.
     */
    override fun handlePurchases(purchases: List<Purchase>?) {
        if (purchases != null) {
            // Acknowledge purchased items that are not yet acknowledged.
            val pendingPurchases = ArrayList<Purchase>()
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        pendingPurchases.add(purchase)
                    }
                }
            }

            for (purchase in pendingPurchases) {
                val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                mBillingHelper?.acknowledgePurchase(acknowledgePurchaseParams)
            }
        }
    }

    override fun isInterstitialAdLoaded(): Boolean {
        return mInterstitialAd != null
    }

    override fun showInterstitialAd() {
        // When no ad is held or the subclass refuses, nothing happens and no load is started here.
        if (isMeetConditionsToShowInterstitialAd() && mInterstitialAd != null) {
            mInterstitialAd!!.show(this)
        }
    }

    override fun loadBannerAd(adView: View?) {
        val adViewId = anchoredAdaptiveBannerAdViewResourceId
        // A non-zero container id selects the anchored adaptive path, where the AdView is built in
        // code. A zero id uses the adView argument instead.
        if (adViewId != 0) {
            // For anchored adaptive banners, wait for the view to finish laying out before loading the ad.
            val container = findViewById<FrameLayout>(adViewId)
            // Only the first call creates and adds the AdView; later calls keep the sized one.
            if (mBannerAdView == null) {
                mBannerAdView = AdView(this)
                container.addView(mBannerAdView)
            }
            // A listener is added on every call and stays registered. mInitialLayoutComplete lets
            // only the first layout pass act, and by then the root view's width can be read for
            // sizing.
            container.viewTreeObserver.addOnGlobalLayoutListener {
                if (!mInitialLayoutComplete) {
                    mInitialLayoutComplete = true
                    mBannerAdView?.setAdSize(mAnchoredAdaptiveBannerAdSize)
                    mBannerAdView?.adUnitId = getString(anchoredAdaptiveBannerAdUnitStringResId)
                    mBannerAdView?.loadAd(adRequest)
                    // The listener is attached after loadAd is called. The banner is made visible
                    // on load only when shouldShowAds() agrees.
                    mBannerAdView?.adListener = object: AdListener() {
                        override fun onAdLoaded() {
                            if(shouldShowAds()) showAdView()
                        }
                    }
                }
            }
        } else {
            // A null argument leaves mBannerAdView null, so the loads are skipped and
            // isAdSdkInitialized stays false.
            mBannerAdView = adView as AdView?
            mBannerAdView?.loadAd(adRequest)
            mBannerAdView?.adListener = object: AdListener() {
                override fun onAdLoaded() {
                    if(shouldShowAds()) showAdView()
                }
            }
        }
    }
}
