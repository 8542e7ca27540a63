// Stand-in for Google Play services' fused location provider, which Robolectric lacks: a shadow of
// LocationServices (declared in src/test/resources/robolectric.properties) hands out a client that forwards the
// fixes of Android's LocationManager (fed by tests through ShadowLocationManager.simulateLocation) to the app.
package com.Lantaren.stub

import android.app.Activity
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = fusedClient(context)

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = fusedClient(activity)
    }
}

/** A client supporting what the app calls: requestLocationUpdates(request, callback, looper), removeLocationUpdates, lastLocation. */
private fun fusedClient(context: Context): FusedLocationProviderClient {
    val lm = context.getSystemService(LocationManager::class.java)!!
    val listeners = HashMap<LocationCallback, LocationListener>()
    return Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java),
    ) { proxy, method, args ->
        val a = args ?: emptyArray()
        // Only these calls are served. Others, such as getCurrentLocation, throw here, unlike the
        // Play services client.
        when {
            method.name == "requestLocationUpdates" && a.size == 3 && a[1] is LocationCallback -> {
                val callback = a[1] as LocationCallback
                val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                listeners.put(callback, listener)?.let { lm.removeUpdates(it) }
                // The LocationRequest in a[0] is ignored, and every GPS fix is passed on at once.
                // The Play services client paces updates by the request's interval and priority.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, a[2] as Looper)
                Tasks.forResult<Void>(null)
            }
            method.name == "removeLocationUpdates" && a.size == 1 && a[0] is LocationCallback -> {
                listeners.remove(a[0])?.let { lm.removeUpdates(it) }
                Tasks.forResult<Void>(null)
            }
            method.name == "getLastLocation" -> Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            method.name == "equals" -> proxy === a[0]
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "toString" -> "FusedLocationProviderClient stand-in"
            else -> throw UnsupportedOperationException("fused location stand-in: ${method.name}")
        }
    } as FusedLocationProviderClient
}
