package com.lanlero.campaign

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Passes the click and all captured form state to MainActivity.onProjectSaveClick; the refs are
 * shared holders, so element writes reach every holder.
 */
class ProjectSaveClick(
    private val status: Ref.ObjectRef<String>,
    private val activity: MainActivity,
    private val title: EditText,
    private val date: EditText,
    private val place: EditText,
    private val description: EditText,
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val project: JSONObject,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onProjectSaveClick(status, activity, title, date, place, description, dialogRef, project, view)
    }
}
