/*
 * Wraps the list of hotspots that Gson reads from the JSON key hotspots.
 */
package com.pellafen.fireguard

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class HotspotInfo(
    @field:SerializedName("hotspots") val hotspots: List<Hotspot>
) : Serializable
