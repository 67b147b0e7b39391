package com.lanlero.campaign

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ProjectDialogShown(
    private val status: Ref.ObjectRef<String>,
    private val activity: MainActivity,
    private val title: EditText,
    private val date: EditText,
    private val place: EditText,
    private val description: EditText,
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val project: JSONObject,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        MainActivity.onProjectDialogShown(status, activity, title, date, place, description, dialogRef, project, di)
    }
}
