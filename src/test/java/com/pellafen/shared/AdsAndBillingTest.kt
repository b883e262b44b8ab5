/*
 * Robolectric tests of ads, billing, the rate prompt and the link handlers, run through
 * MainActivity and SettingsActivity. AdsActivity keeps its state in static fields, and
 * BillingClient's test hooks keep theirs in statics too. resetStaticState therefore runs before
 * and after every test, so purchases, prices and interstitial counters never reach the next test.
 * Billing answers arrive as posted main-thread tasks, which is why each step that waits for them
 * runs idle() before asserting.
 */
package com.pellafen.shared

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.pellafen.fireguard.MainActivity
import com.pellafen.fireguard.SettingsActivity
import com.pellafen.fireguard.UpgradeBenefitsDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsAndBillingTest {
    @Before
    @After
    fun resetStaticState() {
        AdsActivity.mIsAdvertisingDisabled = null
        AdsActivity.mIsBillingAvailable = null
        AdsActivity.mBillingHelper = null
        AdsActivity.adRemovalPrice = null
        AdsActivity.mShouldBeginShowingInterstitialAds = false
        AdsActivity.mShouldWaitBeforeShowingNextInterstitial = false
        AdsActivity.mInterstitialCountThisSession = 0
        BillingHelper.mBillingClient = null
        BillingClient.resetForTesting()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun prefs(activity: Activity): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

    /**
     * !! fails the test when the category is absent, so the isVisible checks can only fail on
     * visibility.
     */
    private fun upgradeCategory(activity: SettingsActivity): Preference =
        (activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat)
            .findPreference(activity.getString(R.string.preference_category_upgrade_key))!!

    @Test
    fun unpaidTurnsAdsOnWithOneBannerInTheStartScreensContainerUntilBoughtOffInSettings() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val container = activity.findViewById<FrameLayout>(com.pellafen.fireguard.R.id.adContainer)
        // Runs the posted billing connection and purchase query; nothing is owned after the reset,
        // so ads are turned on.
        idle()
        assertEquals(false, AdsActivity.mIsAdvertisingDisabled)
        assertEquals(true, AdsActivity.mIsBillingAvailable)
        assertTrue(prefs(activity).getBoolean(AdsActivity.SHOW_ADS_PREFERENCE_KEY, false))
        assertEquals(1, container.childCount)
        assertEquals(1, (container.getChildAt(0) as AdView).getLoadAdCount())

        // Each resume checks billing again and starts ads again: the banner is neither added twice
        // nor requested again.
        controller.pause().resume()
        idle()
        assertEquals(1, container.childCount)
        assertEquals(1, (container.getChildAt(0) as AdView).getLoadAdCount())

        // Settings closed unpaid leave the banner; closed after the purchase, they take it off.
        fun openAndCloseSettings() {
            // Clicks the settings menu item, builds the SettingsActivity that click asked for and
            // lets its own billing check run. It then hands the result code the settings set, with
            // no data intent, back to MainActivity as if they had closed.
            shadowOf(activity).clickMenuItem(com.pellafen.fireguard.R.id.action_settings)
            val started = shadowOf(activity).nextStartedActivityForResult
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
            idle()
            shadowOf(activity).receiveResult(started.intent, shadowOf(settings).resultCode, null)
        }
        openAndCloseSettings()
        assertEquals(View.VISIBLE, container.getChildAt(0).visibility)
        // From now on queries report remove_ads as owned, so the next settings visit sees the
        // purchase.
        BillingClient.setOwnedProductIdsForTesting(listOf("remove_ads"))
        openAndCloseSettings()
        // The banner stays in the container but is hidden.
        assertEquals(View.GONE, container.getChildAt(0).visibility)
    }

    @Test
    fun paidTurnsAdsOffStoresItAndHidesTheUpgradeCategory() {
        // Owned before any screen opens, so the first billing query already finds the purchase.
        BillingClient.setOwnedProductIdsForTesting(listOf("remove_ads"))
        // Read before the screen opens, so the last assert checks only that this screen requested
        // no ad.
        val loadsBefore = AdView.getLoadAdCountForAllViews()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()

        assertEquals(true, AdsActivity.mIsAdvertisingDisabled)
        assertFalse(prefs(activity).getBoolean(AdsActivity.SHOW_ADS_PREFERENCE_KEY, true))
        assertFalse(upgradeCategory(activity).isVisible)
        assertEquals(loadsBefore, AdView.getLoadAdCountForAllViews())
    }

    @Test
    fun upgradeDialogShowsThePriceAndStartsThePurchaseFlow() {
        // Replaces the default "$1.99" that product details carry, so finding this price in the
        // dialog shows the text comes from the billing query.
        BillingClient.setProductPriceForTesting("$2.49")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        assertTrue(upgradeCategory(activity).isVisible)

        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        fragment.findPreference<Preference>(activity.getString(R.string.setting_key_upgrade))!!.performClick()
        idle()
        // single() fails if the click opened no upgrade dialog or more than one.
        val dialogFragment = activity.supportFragmentManager.fragments
            .filterIsInstance<UpgradeBenefitsDialogFragment>().single()
        val dialog = dialogFragment.dialog as AlertDialog
        assertTrue(dialog.findViewById<TextView>(R.id.upgrade_benefits_part_six)!!.text.contains("$2.49"))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The purchase flow records the product id and then reports a cancellation, so only the
        // launched product can be checked.
        assertEquals("remove_ads", BillingClient.getLastLaunchedProductIdForTesting())
    }

    @Test
    fun ratePromptAsksAfterFourLaunchesAndFourDaysSinceInstall() {
        val app = RuntimeEnvironment.getApplication()
        fun launch() = Robolectric.buildActivity(MainActivity::class.java).create().get()
        fun daysAgo(days: Long) = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)

        launch()
        assertEquals(1, PreferenceHelper.getLaunchTimes(app))
        assertTrue(PreferenceHelper.getInstallDate(app) > daysAgo(1))

        // Enough days, too few launches.
        PreferenceHelper.setInstallDate(app, daysAgo(5))
        launch()
        launch()
        // Launches 2 and 3 with the install five days back: a remind date of 0 means no prompt
        // yet.
        assertEquals(0L, PreferenceHelper.getRemindDate(app))

        // Enough launches, too few days.
        PreferenceHelper.setInstallDate(app, daysAgo(3))
        val fourth = launch()
        assertEquals(4, fourth.launchCount)
        // At the fourth launch the count is met but the day count is one short.
        assertEquals(3, fourth.daysSinceInstall)
        assertEquals(0L, PreferenceHelper.getRemindDate(app))

        PreferenceHelper.setInstallDate(app, daysAgo(4))
        // Fifth launch with four days: both limits are met, so the prompt's time is stored.
        launch()
        val askedAt = PreferenceHelper.getRemindDate(app)
        assertTrue(askedAt > 0)

        // Asked once, not again on the next launch.
        launch()
        assertEquals(askedAt, PreferenceHelper.getRemindDate(app))
    }

    @Test
    fun sharedHandlersOpenTheirIntents() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = View(activity)
        val shadow = shadowOf(activity)

        // nextStartedActivity takes each intent off Robolectric's record as it is read, so the
        // four handlers are checked one by one, in order.
        activity.showPrivacyPolicy(view)
        val privacy = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(activity.getString(R.string.privacy_policy_url), privacy.dataString)

        activity.showLicenses(view)
        assertEquals(OssLicensesMenuActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        activity.shareApp(view)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent in EXTRA_INTENT; the one-argument getParcelableExtra
        // is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.packageName,
            send.getStringExtra(Intent.EXTRA_TEXT))

        activity.linkToMarket(view)
        val market = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        // Only the start is fixed; the referrer value after it is not checked.
        assertTrue(market.dataString!!.startsWith("market://details?id=" + activity.packageName + "&referrer="))
    }
}
