/*
 * Prepares each Robolectric test in two stages. Before any Application exists, the lifecycle
 * plugin clears the cached ViewModel factory and brings Backend up with fresh data. Then
 * TestApp.onCreate sets up the device state the app expects.
 */
package com.Lantaren

import android.Manifest
import android.app.Application
import android.provider.Settings
import com.Lantaren.stub.AndroidKeyStoreStandIn
import com.Lantaren.stub.Backend
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Runs before each test (registered in META-INF/services): drops the static AndroidViewModelFactory that Robolectric's
 * reused sandbox would keep with an old Application, and starts and resets the backend stand-in.
 */
class ResetBeforeEachTest : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // The class is looked up through the sandbox's class loader without initializing it, so
        // the field that gets cleared belongs to this sandbox's copy. With _instance null, the
        // next factory request builds a new one around the current Application.
        Class.forName("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory", false, Thread.currentThread().contextClassLoader)
            .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // start() keeps a server already running in this JVM, so reset() is what empties stored
        // reports and reloads the data files for each test.
        Backend.start()
        Backend.reset()
    }
}

/** Each test's Application (robolectric.properties): the plugin runs before one exists, so the location permissions
 *  are granted, the network put online, the device given an ANDROID_ID and a keystore (Robolectric has neither;
 *  devices do) here. */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        setOnline(this, true)
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e71d04b86")
        AndroidKeyStoreStandIn.install()
    }
}
