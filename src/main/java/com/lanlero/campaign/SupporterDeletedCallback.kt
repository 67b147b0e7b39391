/*
 * Runs after a supporter is deleted: closes the dialog held in dialogRef, queues a sync, then
 * re-renders the activity.
 */
package com.lanlero.campaign

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class SupporterDeletedCallback(
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val activity: MainActivity,
) : (Supporter) -> Unit {
    override fun invoke(it: Supporter) {
        // The dialog must already be stored in dialogRef when this fires.
        dialogRef.element.dismiss()
        Sync.enqueue(activity)
        activity.render()
    }
}
