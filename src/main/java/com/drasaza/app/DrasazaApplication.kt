/*
 * Sets the SQLite temp directory when the base context is attached, then attaches
 * DeviceSecretCipherPlugin once the application is created.
 */
package com.drasaza.app

import android.app.Application
import android.content.Context
import android.system.Os
import com.drasaza.app.security.DeviceSecretCipherPlugin

class DrasazaApplication : Application() {

    override fun attachBaseContext(base: Context) {
        // cacheDir needs the base context, so setenv must come after super.attachBaseContext.
        super.attachBaseContext(base)
        // Direct sqlite temporary files to a writable location.
        Os.setenv("SQLITE_TMPDIR", cacheDir.absolutePath, true)
    }

    override fun onCreate() {
        super.onCreate()
        DeviceSecretCipherPlugin.attach(this)
    }
}
