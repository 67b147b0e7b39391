package com.lanlero.campaign

/** Wipes this device's local data and stops the sender. */
class ClearLocalDataAction(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Used as the login callback: clears the database, then stops BulkSms.
     */
    override fun invoke() {
        activity.db.clear()
        BulkSms.stop(activity)
    }
}
