package org.readium.r2.testapp

import android.app.Application
import android.content.ContentResolver
import android.content.Context

import nl.komponents.kovenant.android.KovenantAndroid

class R2App : Application() {

    override fun onCreate() {
        super.onCreate()
        KovenantAndroid.startKovenant()
    }

    override fun onTerminate() {
        super.onTerminate()
        KovenantAndroid.stopKovenant()
    }

}

val Context.resolver: ContentResolver
    get() = applicationContext.contentResolver
