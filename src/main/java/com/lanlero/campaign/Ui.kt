package com.lanlero.campaign

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** The few views the screens are built from, in the campaign's colours. */
class Ui(private val context: Context) {
    val ink = Color.rgb(23, 33, 27)
    val muted = Color.rgb(98, 112, 104)
    val red = Color.rgb(185, 28, 28)
    val green = Color.rgb(21, 128, 61)
    val greenSoft = Color.rgb(220, 252, 231)
    val line = Color.rgb(221, 227, 223)

    private fun dp(n: Int) = (n * context.resources.displayMetrics.density).toInt()

    fun text(s: String, sizeSp: Float, colour: Int, bold: Boolean = false) = TextView(context).apply {
        text = s; textSize = sizeSp; setTextColor(colour)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** A bold title, with an optional action at its right. */
    fun sectionHeader(parent: ViewGroup, title: String, action: View? = null) {
        parent.addView(row().apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, dp(8))
            addView(text(title, 17f, ink, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            action?.let { addView(it) }
        })
    }

    fun link(label: String, action: () -> Unit) = text(label, 15f, green, true).apply {
        setPadding(dp(8), dp(6), dp(8), dp(6)); setOnClickListener { action() }
    }

    fun pill(label: String, fg: Int, bg: Int) = text(label, 12f, fg, true).apply {
        background = rounded(bg, 12, bg); setPadding(dp(10), dp(3), dp(10), dp(3))
    }

    private fun button(label: String, fg: Int, bg: Int, stroke: Int, action: () -> Unit) = Button(context).apply {
        text = label; isAllCaps = false; setTextColor(fg); background = rounded(bg, 12, stroke)
        setOnClickListener { action() }
    }

    fun primary(label: String, action: () -> Unit) = button(label, Color.WHITE, green, green, action)
    fun secondary(label: String, action: () -> Unit) = button(label, green, Color.WHITE, green, action)
    fun danger(label: String, action: () -> Unit) = button(label, red, Color.WHITE, red, action)

    fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun rounded(colour: Int, radiusDp: Int, strokeColour: Int) = GradientDrawable().apply {
        setColor(colour); cornerRadius = dp(radiusDp).toFloat(); setStroke(dp(1), strokeColour)
    }

    fun ellipsize(textView: TextView) = textView.apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
}
