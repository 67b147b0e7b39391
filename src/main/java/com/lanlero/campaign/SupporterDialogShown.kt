package com.lanlero.campaign

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SupporterDialogShown(
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val supporter: Supporter,
    private val name: EditText,
    private val phone: EditText,
    private val idNumber: EditText,
    private val birth: EditText,
    private val village: EditText,
    private val station: EditText,
    private val notes: EditText,
    private val consent: CheckBox,
    private val optedOut: CheckBox,
    private val activity: MainActivity,
    private val me: JSONObject,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        MainActivity.onSupporterDialogShown(dialogRef, supporter, name, phone, idNumber, birth, village, station, notes, consent, optedOut, activity, me, di)
    }
}
