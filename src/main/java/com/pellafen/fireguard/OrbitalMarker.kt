package com.pellafen.fireguard

/**
 * Metadata for an orbital pass.
 */
data class OrbitalMarker(
    val satellite: String,
    val overpassTimeUtc: Long,
    val latitude: Double,
    val longitude: Double) {}
