package com.lanlero.campaign

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityShowListener16(
    private val resultRef: Ref.ObjectRef<*>,
    private val supporter: Supporter,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val input5: EditText,
    private val input6: EditText,
    private val input7: EditText,
    private val checkBox1: CheckBox,
    private val checkBox2: CheckBox,
    private val activity: MainActivity,
    private val json: JSONObject,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        MainActivity.onSupporterDialogShown(resultRef, supporter, input1, input2, input3, input4, input5, input6, input7, checkBox1, checkBox2, activity, json, di)
    }
}
