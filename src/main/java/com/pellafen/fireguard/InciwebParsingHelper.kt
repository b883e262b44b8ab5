/*
 * Fills an incident's latitude and longitude from coordinates written in its description text.
 * parseLatLongFromDescription takes the text after "Latitude:" up to the line end. It reads that
 * text as degrees/minutes/seconds when it contains two quotes, and as space-separated numbers
 * otherwise. Each value is converted to decimal degrees and written back as a string with seven
 * decimals. A value that fails to convert leaves the existing field unchanged.
 */
package com.pellafen.fireguard

import java.util.Locale
import kotlin.math.sign

object InciwebParsingHelper {

    /**
     * Returns the trimmed text between the first startToken and the next endToken after it, or an
     * empty string when either token is missing; for example, "Latitude: 34 15 0\nMore" with
     * "Latitude:" and "\n" gives "34 15 0".
     */
    private fun substringBetween(originalString: String, startToken: String, endToken: String) : String {
        val indexOfStartToken = originalString.indexOf(startToken)

        if (indexOfStartToken == -1) {
            return ""
        }

        val indexAfterStartToken = indexOfStartToken + startToken.length
        val indexOfEndToken = originalString.indexOf(endToken, indexAfterStartToken)

        if (indexOfEndToken == -1) {
            return ""
        }

        return originalString.substring(indexAfterStartToken, indexOfEndToken).trim()
    }

    fun parseLatLongFromDescription(incident: InciwebInfoRequest.Incident) {
        if (incident.description.isNullOrBlank()) {
            return
        }

        // In some instances the negative sign is written as a double dash. Account for that.
        val description = incident.description!!.replace("--", "-")
        val coordinatesUnformatted = substringBetween(description, "Latitude:", "\n").trim()

        // Coordinates containing two quotes are parsed as degrees/minutes/seconds,
        // all others as space-delimited values
        when {
            coordinatesUnformatted.contains("''") -> {
                // In this form each value is read from the description up to its closing two
                // quotes, or to the end of its line where they are missing.
                val index1 = description.indexOf("Latitude: ") + "Latitude:".length
                // For "Latitude: 34°15'30'' Longitude: -118°30'0''" this gives "34°15'30", and the
                // longitude step below gives "-118°30'0".
                val latStr = description.substring(index1, description.indexOf("''", index1)).trimStart()

                val index2 = description.indexOf("Longitude: ") + "Longitude:".length
                val longStr = description.substring(index2).substringBefore("''").substringBefore("\n").trimStart()

                val lat = convertDMSToDecimal(latStr)
                val long = convertDMSToDecimal(longStr)

                if (lat != null) {
                    incident.lat = "%.7f".format(Locale.ROOT, lat)
                }
                if (long != null) {
                    incident.long = "%.7f".format(Locale.ROOT, long)
                }
            }
            else -> {
                // For example "34 15 0 Longitude: -118 30 0" splits into "34 15 0 " and " -118 30
                // 0". A longitude on a line of its own is read from that line.
                val latStr = coordinatesUnformatted.substringBefore("Longitude:")
                // The description gets a trailing newline so that a longitude on its last line
                // still has an end token.
                val longStr = coordinatesUnformatted.substringAfter("Longitude:", substringBetween(description + "\n", "Longitude:", "\n"))

                val lat = convertSpaceDelimitedDMSToDecimal(latStr)
                val long = convertSpaceDelimitedDMSToDecimal(longStr)

                if (lat != null) {
                    incident.lat = "%.7f".format(Locale.ROOT, lat)
                }
                if (long != null) {
                    incident.long = "%.7f".format(Locale.ROOT, long)
                }
            }
        }
    }

    private fun convertDMSToDecimal(dmsString: String): Double? {
        // Degrees are the text before the degree sign, minutes lie between the sign and the first
        // single quote, and seconds follow that quote; any part that is present but not numeric
        // makes the whole result null.
        val degreeString = dmsString.substringBefore("\u00b0")
        val degrees = degreeString.toDoubleOrNull() ?: return null

        var minutes = 0.0
        var remainder = dmsString.substringAfter("\u00b0")
        if (remainder.contains("'")) {
            remainder = remainder.substringBefore("'")
        }
        if (remainder.isNotBlank()) {
            val minutesString = remainder
            minutes = minutesString.toDoubleOrNull() ?: return null
        }

        var seconds = 0.0
        if (dmsString.contains("'")) {
            remainder = dmsString.substringAfter("'")
            if (remainder.isNotBlank()) {
                val secondsString = remainder
                seconds = secondsString.toDoubleOrNull() ?: return null
            }
        }

        // Minutes and seconds take the sign of the degrees: "34°15'30" gives 34 + 15/60 = 34.25,
        // then 34.25 + 30/3600 ≈ 34.2583333, and "-118°30'0" gives -118.5.
        val withMinutes = degrees + degrees.sign * minutes / 60
        return withMinutes + withMinutes.sign * seconds / 3600
    }

    private fun convertSpaceDelimitedDMSToDecimal(dmsString: String): Double? {
        val values = dmsString.trim().split(Regex("\\s+"))

        if (values.isEmpty()) {
            return null
        }

        val degrees = values[0].toDoubleOrNull() ?: return null

        var minutes = 0.0
        if (values.size >= 2) {
            val minutesString = values[1]
            if (minutesString.isNotBlank()) {
                minutes = minutesString.toDoubleOrNull() ?: return null
            }
        }

        var seconds = 0.0
        // Seconds are read only when there are exactly three values, while minutes need at least
        // two.
        if (values.size == 3) {
            val secondsString = values[2]
            if (secondsString.isNotBlank()) {
                seconds = secondsString.toDoubleOrNull() ?: return null
            }
        }

        // This uses the same sign rule as convertDMSToDecimal: "-118 30 0" gives -118 - 30/60 =
        // -118.5.
        val withMinutes = degrees + degrees.sign * minutes / 60
        return withMinutes + withMinutes.sign * seconds / 3600
    }
}
