package com.zalvoria.smsapp

import android.widget.LinearLayout
import android.widget.TextView

/** A root layout with a number label and its current value (-1 when unset). */
class Box(val root: LinearLayout, val num: TextView) {
    /**
     * -1 marks that no value has been set yet.
     */
    var cur: Int = -1
}
