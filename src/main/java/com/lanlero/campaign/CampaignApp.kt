package com.lanlero.campaign

import android.app.Application
import com.lanlero.campaign.common.Updater

class CampaignApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The updater takes the server address from the connection settings
        Updater.baseUrl = { Connection(it).url }
        Sync.schedule(this)
        Sync.enqueue(this)
        FolderSync.schedule(this)
    }
}
