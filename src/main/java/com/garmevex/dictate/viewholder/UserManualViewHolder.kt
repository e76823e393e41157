/*
 * Shows one user manual entry as a list row, with its name, its formatted update time and a
 * loading spinner that the adapter turns on and off through setLoading. Each bind replaces the
 * row's click listener, so a recycled row reports the manual it currently shows.
 */
package com.garmevex.dictate.viewholder

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.UserManual
import com.garmevex.dictate.ui.fragment.listener.UserManualClickListener
import java.text.SimpleDateFormat
import java.util.Locale

class UserManualViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    private val textViewUserManualTitle by lazy { itemView.requireViewById<TextView>(R.id.textViewUserManualTitle) }

    private val textViewUserManualUpdateAt by lazy { itemView.requireViewById<TextView>(R.id.textViewUserManualUpdateAt) }

    private val progressBarLoading by lazy { itemView.requireViewById<ProgressBar>(R.id.progressBarLoading) }

    /**
     * hh is the 12-hour field and the pattern has no AM/PM marker, so 14:05 shows as 02:05; month
     * names follow the default locale.
     */
    private val dateFormat = SimpleDateFormat("dd-MMM-yyyy | hh:mm", Locale.getDefault())

    fun bind(userManual: UserManual, userManualClickListener: UserManualClickListener) {
        itemView.setOnClickListener(UserManualItemClickListener(userManualClickListener, userManual))
        textViewUserManualTitle.text = userManual.name
        // The formatted date fills the argument of the user_manual_updated_at string resource.
        textViewUserManualUpdateAt.text = itemView.resources.getString(R.string.user_manual_updated_at, dateFormat.format(userManual.updateAt))
    }

    fun setLoading(isLoading: Boolean) {
        // GONE removes the spinner from layout as well as hiding it.
        progressBarLoading.visibility =if (isLoading) View.VISIBLE else View.GONE
    }
}
