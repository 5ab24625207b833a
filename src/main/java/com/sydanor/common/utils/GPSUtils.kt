/*
 * Reads the last stored location without requesting updates, and reports whether GPS or network
 * location is on. Each latitude or longitude read queries again, so the two can come from
 * different fixes. They read 0.0 when there is no permission, on a caught failure, or when no fix
 * is stored.
 */
package com.sydanor.common.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Process
import com.sydanor.common.init.CommonInitImpl

/**
 * 位置: 取系统最近一次的定位, 没有时为 0.0
 */
object GPSUtils {

    private val locationManager: LocationManager
        get() = CommonInitImpl.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun lastKnownLocation(): Location? {
        val context = CommonInitImpl.context
        // Either fine or coarse permission is enough; with neither, no provider is queried.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            context.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) return null
        val manager = locationManager
        var location: Location? = null
        tryCatch {
            // Of the fixes the three providers hold, the newest by time wins, not the most
            // accurate.
            location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        }
        return location
    }

    val latitude: Double
        get() = lastKnownLocation()?.latitude ?: 0.0

    val longitude: Double
        get() = lastKnownLocation()?.longitude ?: 0.0

    /**
     * GPS 或网络定位是否打开
     */
    fun isLocationProviderEnabled(): Boolean {
        val manager = locationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
