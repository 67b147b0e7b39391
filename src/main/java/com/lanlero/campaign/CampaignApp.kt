package com.lanlero.campaign

import android.app.Application
import androidx.work.Configuration
import com.lanlero.campaign.common.Updater

class CampaignApp : Application(), Configuration.Provider {
    // WorkManager initialises on demand from here: no startup initializer is declared to run first
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The updater takes the server address from the connection settings
        Updater.baseUrl = { Connection(it).url }
        Sync.schedule(this)
        Sync.enqueue(this)
        FolderSync.schedule(this)
    }
}
