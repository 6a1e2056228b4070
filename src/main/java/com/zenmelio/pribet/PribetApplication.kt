/*
 * Starts the attribution SDK wrapper once when the application process is created.
 */
package com.zenmelio.pribet

import android.app.Application

class PribetApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppsFlyerManager.init(this)
    }
}
