/*
 * Starts Kovenant's Android support when the application is created and stops it in onTerminate,
 * and adds a resolver property on every Context.
 */
package org.readium.r2.testapp

import android.app.Application
import android.content.ContentResolver
import android.content.Context

import nl.komponents.kovenant.android.startKovenant
import nl.komponents.kovenant.android.stopKovenant

class R2App : Application() {

    override fun onCreate() {
        super.onCreate()
        startKovenant()
    }

    override fun onTerminate() {
        super.onTerminate()
        stopKovenant()
    }

}

/**
 * Reads from applicationContext, so any Context yields the application's ContentResolver.
 */
val Context.resolver: ContentResolver
    get() = applicationContext.contentResolver
