package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.garmevex.dictate.rules.domain.model.event.Priority

/** The priority indicator of a task row: its image level is the priority's ordinal. */
class PriorityButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageButton(context, attrs) {

    fun setPriority(priority: Priority) {
        setImageLevel(priority.ordinal)
        contentDescription = priority.name
    }
}
