/*
 * Finds the launcher activity the way the package manager resolves it, not by naming it, so if the
 * manifest's launcher changes, the class check fails. The main looper runs once before anything is
 * printed, so posted work shows in the output.
 */
package com.pellafen.fireguard

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Starts the manifest's launcher activity, as the device would, and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @Test
    fun launcherActivityStartsAndShowsItsScreen() {
        val context = RuntimeEnvironment.getApplication()
        // !! fails the test if the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        ShadowLooper.idleMainLooper()

        assertEquals(MainActivity::class.java, activity.javaClass)
        assertFalse(activity.isFinishing)
        println("Screen of ${activity.javaClass.simpleName}, titled \"${activity.title}\":")
        printTexts(activity.window.decorView, "  ")
    }

    private fun printTexts(view: View, indent: String) {
        // An invisible or gone view is skipped with all its children, so only what could be on
        // screen is printed. Every depth shares one indent.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}
