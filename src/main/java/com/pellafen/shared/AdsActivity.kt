/*
 * Provides a base activity that decides whether ads are shown, runs the ad lifecycle through
 * abstract hooks that subclasses fill in, and wraps billing, consent, sharing and store links. Ad
 * and billing state lives in companion-object fields shared by every subclass instance, and it is
 * restored from the saved-state bundle after recreation. BillingHelper reports back through
 * setAdvertisingDisabled. When ads are enabled, updateConsentStatus asks the consent SDK for
 * status and then either shows the consent form or calls startShowingAds, which loads a banner or
 * initializes the SDK. Interstitials wait for a 5-second startup delay and a 15-second pause after
 * each one.
 */
package com.pellafen.shared

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.Purchase
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Implements BillingListener so the billing helper can push availability and ad-removal results
 * straight into the shared flags below.
 */
abstract class AdsActivity : AppCompatActivity(), BillingHelper.BillingListener {
    private var mConsentForm: ConsentForm? = null
    /**
     * Set in onCreate; it stays null only before then, in which case updateConsentStatus does
     * nothing and isConsentFormAvailable reads false.
     */
    var mConsentInformation: ConsentInformation? = null

    /**
     * Stores the show-ads flag so a cold start knows whether ads were removed before billing
     * answers.
     */
    protected lateinit var mPrefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mConsentInformation = UserMessagingPlatform.getConsentInformation(this)
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // On a fresh start, only a stored false for the show-ads key sets the flag; a missing key
        // defaults to true and leaves the flag as it was. On recreation the bundle is used only
        // when the static field was reset, and getBoolean reads false for an absent key.
        if (savedInstanceState == null) {
            if (!mPrefs.getBoolean(SHOW_ADS_PREFERENCE_KEY, true)) {
                mIsAdvertisingDisabled = true
            }
        } else {
            if (mIsBillingAvailable == null) {
                mIsBillingAvailable = savedInstanceState.getBoolean(IS_BILLING_AVAILABLE_TAG)
            }
            if (mIsAdvertisingDisabled == null) {
                mIsAdvertisingDisabled = savedInstanceState.getBoolean(IS_ADVERTISING_DISABLED_TAG)
            }
        }

        // The helper goes into the companion field so onResume and the purchase methods can reach
        // it; their safe calls skip billing while it is null.
        mBillingHelper = BillingHelper.getInstance(this)

        // The rate thresholds are set before shouldShowRateDialog is asked, so the check uses 4
        // install days, 4 launches and a 9-unit remind interval.
        val rate = AppRate.with(this)
        rate
            .setInstallDays(4)
            .setLaunchTimes(4)
            .setRemindInterval(9)
            .monitor()

        // Show a dialog if criteria are satisfied
        if (rate.shouldShowRateDialog()) {
            // The review flow launches only if the request task succeeds; a failed request is
            // dropped without any message.
            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    manager.launchReviewFlow(this, reviewInfo)
                }
            }
        }
    }

    /**
     * Only changes the referrer source that linkToMarket sends.
     */
    open val isDebugBuild: Boolean
        get() = false

    /**
     * Subclasses return true to block interstitials in maybeShowInterstitialAd.
     */
    open fun isUserDriving(): Boolean {
        return false
    }

    /**
     * Hands the wait and the callback to an anonymous DelayTask, so the flag flips happen later
     * without blocking the caller.
     */
    protected fun performAfterDelay(waitDurationMs: Long, function: () -> Unit) {
        object : DelayTask(waitDurationMs, function) {}.start()
    }

    /**
     * Nothing happens unless ads are known to be enabled. Because the start flag is static, once
     * it is true, later resumes in any subclass skip the 5000 ms delay. Resumes before that only
     * schedule extra tasks that set the same value.
     */
    override fun onResume() {
        super.onResume()
        if (shouldShowAds()) {
            if (!mShouldBeginShowingInterstitialAds) {
                performAfterDelay(5000L) { mShouldBeginShowingInterstitialAds = true }
            }
            maybeLoadInterstitialAd()
            maybeShowInterstitialAd()
            mBillingHelper?.checkAdvertisingDisabled(this)
        }
    }

    /**
     * Subclasses supply the ad SDK specifics; this class only decides when each hook runs.
     */
    abstract fun isAdSdkInitialized(): Boolean

    abstract fun initializeAdsSdk(adView: View?)

    abstract fun maybeLoadInterstitialAd()

    abstract fun isInterstitialAdLoaded(): Boolean

    abstract fun loadBannerAd(adView: View?)

    abstract fun showAdView()

    abstract fun hideAdView()

    abstract fun showInterstitialAd()

    /**
     * Shows an interstitial ad if certain conditions are satisfied
     */
    fun maybeShowInterstitialAd() {
        // All five checks must pass. For example, if the activity resumes at 0 s and an ad is
        // loaded at 2 s, a call at 3 s fails the start flag. A call at 6 s shows the ad and blocks
        // further ads until 21 s.
        if (shouldShowAds() && !mShouldWaitBeforeShowingNextInterstitial
            && mShouldBeginShowingInterstitialAds && isInterstitialAdLoaded()
            && !isUserDriving()
        ) {
            showInterstitialAd()
            pauseInterstitialAds()
        }
    }

    /**
     * Display no interstitial ads for the given duration (15 seconds by default)
     */
    protected fun pauseInterstitialAds(durationMs: Long = 15000L) {
        // The flag is raised before the timer is scheduled, so a call in between already sees the
        // pause.
        mShouldWaitBeforeShowingNextInterstitial = true
        performAfterDelay(durationMs) { mShouldWaitBeforeShowingNextInterstitial = false }
    }

    /**
     * Fields here are per process rather than per activity, so switching between subclass
     * activities keeps the ad, consent-timing and billing state.
     */
    companion object {
        private val TAG = "AdsActivity"

        // These tags are used for retaining state.
        const val IS_BILLING_AVAILABLE_TAG = "is_billing_available_tag"
        const val IS_ADVERTISING_DISABLED_TAG = "is_advertising_disabled_tag"

        const val UPGRADE_PROMPT_LAST_SHOWN_DATE_PREFERENCE_KEY: String =
            "upgrade_prompt_last_shown"

        const val SHOW_ADS_PREFERENCE_KEY: String = "show_ads_preference_key"
        /**
         * Paired with setResult(RESULT_OK) in setAdvertisingDisabled, so that when a child
         * activity started with this code removes ads, the caller hides its banner.
         */
        const val ABOUT_ACTIVITY_REQUEST_CODE = 89

        // About Google ConsentInformation.isConsentFormAvailable()
        //
        // "Important: Before you show the Privacy and Messages form, you must first check its
        // availability using ConsentInformation.isConsentFormAvailable().
        //
        // - If it returns true, the form is available.
        // - If it returns false, the form isn't available.
        //
        // If the result isn't available the first time you call it, wait until you receive a
        // successful response to the consent information update request, and then try calling it
        // again."

        /**
         * Becomes true a short delay after the activity is first resumed. When true,
         * interstitial ads can be shown (subject to the rules set by the other pause variables).
         */
        @JvmStatic
        var mShouldBeginShowingInterstitialAds: Boolean = false

        /**
         * True only during the window opened by pauseInterstitialAds.
         */
        @JvmStatic
        var mShouldWaitBeforeShowingNextInterstitial: Boolean = false

        @JvmStatic
        var mInterstitialCountThisSession: Int = 0

        /**
         *  `null` means unknown; `true` means disabled; `false` means enabled
         */
        @JvmStatic
        var mIsAdvertisingDisabled: Boolean? = null

        /**
         * `null` means unknown
         */
        @JvmStatic
        var mIsBillingAvailable: Boolean? = null

        @JvmStatic
        var mBillingHelper: BillingHelper? = null

        /**
         * Filled by retrieveAdRemovalPrice and then reused; once set it is never fetched again.
         */
        @JvmStatic
        var adRemovalPrice: String? = null
    }

    /**
     * The anchored adaptive container wins when both ids are set; with both left at the default 0
     * nothing is shown. Assigning a missing view to a non-null View throws NullPointerException,
     * which is swallowed here along with IllegalStateException.
     */
    private fun startShowingAds() {
        try {
            val anchoredAdaptiveBannerAdViewResId = anchoredAdaptiveBannerAdViewResourceId
            val adViewResId = adViewResourceId

            if (anchoredAdaptiveBannerAdViewResId != 0) {
                val anchoredAdaptiveBannerAdContainer: View =
                    this.findViewById(anchoredAdaptiveBannerAdViewResId)
                startShowingAds(anchoredAdaptiveBannerAdContainer)
            } else if (adViewResId != 0) {
                val adContainer: View = this.findViewById(adViewResId)
                startShowingAds(adContainer)
            }
        } catch (_: IllegalStateException) {
        } catch (_: NullPointerException) {
        }
    }

    /**
     * Starts the initialization of the SDK, or displays an ad if the SDK is already initialized.
     */
    open fun startShowingAds(adView: View) {
        // Unknown (null) status counts as not enabled, so the banner is hidden until billing
        // confirms ads are on.
        if (!shouldShowAds()) {
            hideAdView()
            return
        }
        if (isAdSdkInitialized()) {
            loadBannerAd(adView)
        } else {
            initializeAdsSdk(adView)
        }
    }

    /**
     * Unknown values are left out of the bundle, and onCreate then reads them back as false.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mIsBillingAvailable != null) {
            outState.putBoolean(IS_BILLING_AVAILABLE_TAG, mIsBillingAvailable!!)
        }
        if (mIsAdvertisingDisabled != null) {
            outState.putBoolean(IS_ADVERTISING_DISABLED_TAG, mIsAdvertisingDisabled!!)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Remove ads if advertising was disabled
        if (requestCode == ABOUT_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            Log.d(TAG, "Advertising was disabled. Hiding ads...")
            hideAdView()
        }
    }

    /**
     * Called by the billing helper when its connection result is known.
     */
    public override fun setBillingAvailable(billingAvailable: Boolean) {
        mIsBillingAvailable = billingAvailable
    }

    /**
     * Enabling ads starts the consent flow, which ends in showing banners. Disabling marks this
     * activity's result OK so a caller that started it with ABOUT_ACTIVITY_REQUEST_CODE hides its
     * ads. The preference stores the inverse, show ads, for the next cold start.
     */
    override fun setAdvertisingDisabled(advertisingDisabled: Boolean) {
        mIsAdvertisingDisabled = advertisingDisabled

        if (!advertisingDisabled) {
            updateConsentStatus()
        }

        if (advertisingDisabled) {
            this.setResult(RESULT_OK)
        }

        mPrefs.edit().putBoolean(SHOW_ADS_PREFERENCE_KEY, !advertisingDisabled).apply()
    }

    override fun handlePurchases(purchases: List<Purchase>?) {
        // Not implemented
    }

    /**
     * Does nothing and never calls the listener while the billing helper is null.
     */
    fun isItemPurchased(skuId: String, listener: BillingHelper.ItemPurchaseListener) {
        mBillingHelper?.isItemPurchasedAsync(this, skuId, listener)
    }

    /**
     * By default the IAP product ID list contains only the ID of the in-app product that
     * removes ads.
     */
    open val productIdList: List<String>
        get() = listOf<String>(getString(R.string.disable_ads_sku_id))

    open val anchoredAdaptiveBannerAdUnitStringResId: Int
        get() = R.string.admob_ad_unit_id_banner_ad

    open val adViewResourceId: Int
        get() = 0

    open val anchoredAdaptiveBannerAdViewResourceId: Int
        get() = 0

    protected fun shouldShowAds(): Boolean {
        return mIsAdvertisingDisabled == false
    }

    /**
     * On success the form is shown only when consent is REQUIRED and a form is available;
     * otherwise banners start at once. A failed update also starts banners. When the form is
     * shown, this method does not start banners itself.
     */
    private fun updateConsentStatus() {
        val consentRequestParameters = ConsentRequestParameters
            .Builder()
            .setAdMobAppId(this.getString(R.string.admob_app_id))
            .build()

        val consentInformation = mConsentInformation
        if (consentInformation != null) {
            consentInformation.requestConsentInfoUpdate(
                this,
                consentRequestParameters,
                {
                    // A null consent object maps to -1, which decodes as "undefined".
                    Log.d(TAG, "consentStatus=" + decodeConsentStatus(mConsentInformation?.consentStatus ?: -1))
                    // We can load or request ads here if consent gathering is not required or has been obtained
                    if (mConsentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
                        && mConsentInformation?.isConsentFormAvailable == true
                    ) {
                        try {
                            showConsentForm()
                        } catch (_: WindowManager.BadTokenException) {
                            // The activity is either stopping or is about to close.
                        }
                    } else {
                        startShowingAds()
                        Log.d(TAG, "No need to get consent, or consent form unavailable")
                    }
                },
                { formError ->
                    Log.e(TAG, "onConsentInfoUpdateFailure(): " + decodeFormError(formError))
                    startShowingAds()
                })
        }
    }

    /**
     * Loads a fresh form on every call and shows it right away; a load failure is only logged.
     * Both the consent flow and the ad-settings button use it.
     */
    fun showConsentForm() {
        UserMessagingPlatform.loadConsentForm(
            this,
            { consentForm ->
                mConsentForm = consentForm
                mConsentForm?.show(this) { formError ->
                    Log.e(TAG, "Consent form dismissed.")
                }
            },
            { formError ->
                Log.e(TAG, "onConsentFormLoadFailure(): " + decodeFormError(formError))
            })
    }

    /**
     * Turns consent constants into log text; anything else, including -1, gives "undefined".
     */
    private fun decodeConsentStatus(consentStatus: Int): String {
        when (consentStatus) {
            ConsentInformation.ConsentStatus.UNKNOWN -> return "unknown" // 0
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> return "not required" // 1
            ConsentInformation.ConsentStatus.REQUIRED -> return "required" // 2
            ConsentInformation.ConsentStatus.OBTAINED -> return "obtained" // 3
        }
        return "undefined"
    }

    /**
     * Turns error codes 1 to 4 into log text; other codes give "unknown".
     */
    private fun decodeFormError(formError: FormError): String {
        when (formError.errorCode) {
            1 -> return "internal error"
            2 -> return "internet error"
            3 -> return "invalid operation"
            4 -> return "timeout"
        }
        return "unknown"
    }

    /**
     * Returns null when no billing helper exists, which lets callers tell that no purchase was
     * started.
     */
    fun startBuy(activity: Activity, skuId: String): Unit? {
        return mBillingHelper?.startBuy(activity, skuId)
    }

    fun removeAds(): Unit? {
        // Google IAP purchase
        return mBillingHelper?.startAdRemovalIap(this)
    }

    /**
     * View-taking overload so a layout onClick attribute can trigger ad removal.
     */
    fun removeAds(@Suppress("UNUSED_PARAMETER") view: View): Unit? {
        return removeAds()
    }

    /**
     * Adapts the Kotlin lambda to the helper's PriceListener interface; nothing is reported while
     * the helper is null.
     */
    fun retrievePrice(skuId: String, function: (priceString: String) -> Unit) {
        mBillingHelper?.getIapPrice(BillingHelper.PriceListener { price -> function(price) }, skuId)
    }

    /**
     * Fetches the ad-removal price only while no price is cached, keyed by the same SKU resource
     * as productIdList.
     */
    fun retrieveAdRemovalPrice() {
        if (adRemovalPrice == null) {
            val iapProductIdForRemovingAds = getString(R.string.disable_ads_sku_id)
            retrievePrice(iapProductIdForRemovingAds) { price -> adRemovalPrice = price }
        }
    }

    /**
     * This method is called when the ad settings button is clicked
     */
    fun showAdSettings(@Suppress("UNUSED_PARAMETER") view: View) {
        showConsentForm()
    }

    fun showPrivacyPolicy(@Suppress("UNUSED_PARAMETER") view: View) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)))
        this.startActivity(i)
    }

    fun showLicenses(@Suppress("UNUSED_PARAMETER") view: View) {
        this.startActivity(Intent(this, OssLicensesMenuActivity::class.java))
    }

    /**
     * The link is built from this package name, so each app shares its own store page; a missing
     * share target is only logged.
     */
    fun shareApp(@Suppress("UNUSED_PARAMETER") view: View) {
        val url = "https://play.google.com/store/apps/details?id=" + packageName
        val intent = Intent(Intent.ACTION_SEND)
        intent.apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            putExtra(Intent.EXTRA_TEXT, url)
        }
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.title_share_app)))
        } catch (_: ActivityNotFoundException) {
            Log.e(TAG, "Caught ActivityNotFoundException when trying to share")
        }
    }

    fun linkToMarket(@Suppress("UNUSED_PARAMETER") view: View) {
        linkToMarket(packageName)
    }

    /**
     * Link to the app page in the Google Play app, falling back to the Google Play website.
     */
    open fun linkToMarket(appPackageName: String) {
        // The campaign values are percent-encoded so they travel as one referrer parameter. For
        // example, package a.b gives utm_source%3Da.b. The market scheme is tried first, then the
        // web page.
        val referrerSource = if (isDebugBuild) "debug" else packageName

        val analyticsPart = "&referrer=utm_source%3D$referrerSource%26utm_medium%3Dabout-app-link%26anid%3Dadmob"

        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName$analyticsPart")))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName$analyticsPart")))
            } catch (_: ActivityNotFoundException) {
                Log.e(TAG, "Could not launch Google Play app or website")
            }
        }
    }

    /**
     * Reads false both before consent info is fetched and while the consent object is null.
     */
    val isConsentFormAvailable: Boolean
        get() = (mConsentInformation?.isConsentFormAvailable ?: false)

    val launchCount: Int
        get() = PreferenceHelper.getLaunchTimes(this)

    /**
     * Elapsed milliseconds are truncated to whole days. For example, an install 36 hours ago gives
     * 129,600,000 ms, which becomes 1 day.
     */
    val daysSinceInstall: Int
        get() {
            val installDate = PreferenceHelper.getInstallDate(this)
            val diffInMillisec = Date().time - installDate

            return TimeUnit.MILLISECONDS.toDays(diffInMillisec).toInt()
        }
}
