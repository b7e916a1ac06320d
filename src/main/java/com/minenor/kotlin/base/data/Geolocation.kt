/*
 * Wraps a coordinate pair read from JSON, where the list holds longitude first and latitude
 * second.
 */
package com.minenor.kotlin.base.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Geolocation(
        @SerializedName("coordinates")
        private val coordinates: List<Double> // longitude, latitude
) : Serializable {
    /**
     * Index into coordinates, so a list with fewer than two entries makes the latitude getter
     * throw.
     */
    private val LAT get() = 1
    private val LON get() = 0

    var latitude: Double = 0.0
        get() = coordinates[LAT]
        set(latitude) {
            field = latitude
        }

    var longitude: Double = 0.0
        get() = coordinates[LON]
        set(longitude) {
            field = longitude
        }
}
