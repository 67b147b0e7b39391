package com.lanlero.campaign

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

// Callback fired once a supporter has been saved. Closes the form, queues
// a sync, shows the right toast and re-renders the app; after a new
// registration (not an edit) a blank form is opened again.
internal class SupporterFormSavedCallback(
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val activity: MainActivity,
    private val old: Supporter?,
) : (Supporter) -> Unit {

    override fun invoke(saved: Supporter) {
        // The form dialog is closed first, so the blank form opened at the end for a new
        // registration is the only one on screen.
        dialogRef.element.dismiss()
        Sync.enqueue(activity)
        activity.toast(if (old == null) "${saved.name} registered" else "Saved")
        activity.render()
        if (old == null) activity.supporterForm(null)  // blank form for the next registration
    }
}
