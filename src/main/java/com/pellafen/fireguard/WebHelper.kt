package com.pellafen.fireguard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/**
 * Helper function used to make this TextView function as a web link. The onClickListener sets an
 * intent to open the web page when the text is clicked.
 */
fun TextView.asWebLink(url: String) {
    text = url
    // When color and underline are set, it appears as a web link.
    paintFlags =
        paintFlags or Paint.UNDERLINE_TEXT_FLAG
    setTextColor(context.getColor(R.color.colorAccent))
    // Passing the current typeface keeps its family and only adds bold.
    setTypeface(typeface, Typeface.BOLD)

    /* Make the TextView behave like a button: clickable, focusable and with touch feedback. */
    isClickable = true
    isFocusable = true
    gravity = Gravity.CENTER_HORIZONTAL
    // Single line keeps a long URL from wrapping across the dialog.
    isSingleLine = true
    // Add touch feedback that TextView lacks:
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    // The resolved attribute gives the theme's ripple or highlight drawable, replacing any
    // existing background.
    setBackgroundResource(outValue.resourceId)

    setOnClickListener {
        // The URL is parsed at click time, so a malformed one only surfaces as a failed launch.
        val openLinkIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
        try {
            context.startActivity(openLinkIntent)
        } catch (e: ActivityNotFoundException) {
            // Device has no application to open URL, or URL is not valid.
            Log.e("WebHelper", "Caught ActivityNotFoundException when trying to open URL")
        }
    }
}
