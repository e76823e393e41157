package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/** The priority indicator of a task row: its image level is the priority's ordinal. */
class PriorityButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageButton(context, attrs) {

    fun setPriority(priority: Priority2) {
        setImageLevel(priority.ordinal)
        contentDescription = priority.name
    }
}
