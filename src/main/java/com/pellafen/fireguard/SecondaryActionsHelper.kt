/*
 * Opens outside views of a chosen coordinate: a separate map app through a geo URI, or web pages
 * for flight tracking, weather forecast and wind. Each entry point formats the coordinates with
 * Locale.US, so decimals keep dots whatever the device locale, then builds an ACTION_VIEW intent
 * and starts it. The web links catch ActivityNotFoundException and show a toast. The map app is
 * checked for installation first, and if it is missing the user is offered a store page for it.
 */
package com.pellafen.fireguard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.util.Locale

internal object SecondaryActionsHelper {
    private const val TAG = "SecondaryActionsHelper"

    /**
     * Installation is detected by asking PackageManager for the package's info;
     * NameNotFoundException means it is absent.
     */
    private fun isGeoAppInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(GEO_APP_PACKAGE_NAME, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun onCoordinatesChosen(context: Context, latitude: Double, longitude: Double) {
        // Five decimals are kept, e.g. 37.774929, -122.419416 becomes "37.77493,-122.41942"; z=17
        // asks for a close zoom.
        val latLngString = String.format(Locale.US, "%.5f,%.5f", latitude, longitude)
        val geoCoordinates = Uri.parse("geo:$latLngString?z=17")
        val intent = Intent(Intent.ACTION_VIEW, geoCoordinates)
        if (isGeoAppInstalled(context)) {
            // NEW_TASK lets the launch work even when the context isn't an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            // OK leads on to the store link; Cancel only closes the dialog.
            AlertDialog.Builder(context)
                .setMessage(R.string.message_play_store_geo)
                .setPositiveButton(R.string.button_label_ok) { _, _ ->
                    linkToGeoDownload(context)
                }
                .setNegativeButton(R.string.button_label_cancel, null)
                .show()
        }
    }

    fun onFlightRadarChosen(context: Context, latitude: Double, longitude: Double) {
        val uri = Uri.parse(
            String.format(Locale.US, "https://www.flightradar24.com/%.5f,%.5f/12", latitude, longitude)
        )
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context, R.string.error_could_not_open_view_intent, Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun onWeatherForecastChosen(context: Context, latitude: Double, longitude: Double) {
        // This URL takes longitude before latitude, so the format arguments are passed in that
        // order.
        val uri = Uri.parse(
            String.format(
                Locale.US,
                "https://forecast.weather.gov/MapClick.php?lon=%.5f&lat=%.5f", longitude, latitude
            )
        )
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context, R.string.error_could_not_open_view_intent, Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun onWindChosen(context: Context, latitude: Double, longitude: Double) {
        // Only two decimals are kept here, e.g. 37.77 rather than 37.77493.
        val uri = Uri.parse(
            String.format(Locale.US, "https://www.windy.com/screenshot?%.2f,%.2f,11", latitude, longitude)
        )
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context, R.string.error_could_not_open_view_intent, Toast.LENGTH_SHORT
            ).show()
        }
    }

    private const val GEO_APP_PACKAGE_NAME = "com.example.geo"

    private fun linkToGeoDownload(context: Context) {
        val packageName = context.packageName
        val uriString = "market://details?id=$GEO_APP_PACKAGE_NAME" +
            "&referrer=utm_source%3D" + packageName + "%26utm_medium%3Dgeo-link"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {// User may not have the Google Play app or the Google Play app is disabled
                val googlePlayUrlString = "https://play.google.com/store/apps/details?" +
                    "id=$GEO_APP_PACKAGE_NAME&referrer=utm_source%3D$packageName%26" +
                    "utm_medium%3Dgeo-link"
                val packageUrl = Uri.parse(googlePlayUrlString)
                context.startActivity(Intent(Intent.ACTION_VIEW, packageUrl))
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "Could not launch Google Play app or website")
            }
        }
    }
}
