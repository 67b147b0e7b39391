package com.lanlero.campaign

import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityShowListener15(
    private val resultRef: Ref.ObjectRef<*>,
    private val activity: MainActivity,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val dialogRef: Ref.ObjectRef<*>,
    private val json: JSONObject,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        MainActivity.onFormDialogShown(resultRef, activity, input1, input2, input3, input4, dialogRef, json, di)
    }
}
