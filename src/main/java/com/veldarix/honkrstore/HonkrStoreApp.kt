/*
 * Gives WorkManager a default-built configuration through the application class.
 */
package com.veldarix.honkrstore

import android.app.Application
import androidx.work.Configuration

class HonkrStoreApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
