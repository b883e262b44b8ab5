// Stand-in for the Places SDK for Android (com.google.android.libraries.places:places), which no
// registry serves here: how the place picker is shown; the plain picker (widget.AutocompleteActivity)
// looks the same either way.
package com.google.android.libraries.places.widget.model;

/**
 * The real enum also has OVERLAY.
 */
public enum AutocompleteActivityMode { FULLSCREEN }
