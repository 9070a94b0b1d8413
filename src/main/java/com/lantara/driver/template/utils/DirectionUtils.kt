/*
 * Builds a Directions API request URL from two coordinates and hands a URL to MapsDownloadTask,
 * which reports its result through the given listener.
 */
package com.lantara.driver.template.utils

import com.lantara.driver.template.data.IGetRideDirectionsListener
import com.lantara.driver.template.data.MapsDownloadTask
import com.google.android.gms.maps.model.LatLng

class DirectionUtils {
    companion object {
        @JvmStatic
        fun getDirectionsURL(startLoc: LatLng, endLoc: LatLng): String {
            val origin = "origin="+startLoc.latitude + "," + startLoc.longitude
            val dest = "destination="+endLoc.latitude + "," + endLoc.longitude
            val sensor = "sensor=false"
            // Parameters are joined with '&' using Double's default text form, e.g.
            // origin=1.5,2.0&destination=3.0,4.0&sensor=false.
            val params = "$origin&$dest&$sensor"
            return "https://maps.googleapis.com/maps/api/directions/json?$params"
        }
        @JvmStatic
        fun getMapDirections(url:String, callback: IGetRideDirectionsListener){
            MapsDownloadTask(callback).execute(url)
        }
    }
}
