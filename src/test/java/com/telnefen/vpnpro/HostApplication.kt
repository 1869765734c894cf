/*
 * Starts androidx.startup's InitializationProvider under the authority given below when the
 * application is created, so its initializers, WorkManager among them, run before any test code.
 */
package com.telnefen.vpnpro

import android.app.Application
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * The host side of the run: Robolectric, the app's host here, does not start the manifest's content
 * providers, so this starts androidx.startup's (WorkManager's start-up entry) as the platform
 * does before the app runs. robolectric.properties names it.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.persianvpn.app.androidx-startup")
    }
}
