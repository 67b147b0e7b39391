package com.lanlero.campaign

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SupporterSaveClick(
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
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onSupporterSaveClick(supporter, name, phone, idNumber, birth, village, station, notes, consent, optedOut, activity, me, dialogRef, view)
    }
}
