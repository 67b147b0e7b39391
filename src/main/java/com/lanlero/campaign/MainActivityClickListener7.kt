package com.lanlero.campaign

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

class MainActivityClickListener7(
    private val activity: MainActivity,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val input5: EditText,
    private val input6: EditText,
    private val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onFieldsSaveClick(activity, input1, input2, input3, input4, input5, input6, dialog, view)
    }
}
