/*
 * Shows a list of UserManual rows, each bound with the shared click listener, and can put one
 * chosen row into a loading state. setItems replaces the whole list and redraws it.
 * toggleSelection flips a single loading flag and records which row it applies to. During binding,
 * only the row at selectedPosition receives setLoading.
 */
package com.garmevex.dictate.task.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.UserManual
import com.garmevex.dictate.ui.fragment.listener.UserManualClickListener
import com.garmevex.dictate.viewholder.UserManualViewHolder

class UserManualAdapter(private val userManualClickListener: UserManualClickListener) : RecyclerView.Adapter<UserManualViewHolder>() {
    private var items: List<UserManual> = listOf()
    private var selectedPosition: Int = -1
    private var loading: Boolean = false

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): UserManualViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
                R.layout.adapter_user_manual,
                parent,
                false)
        return UserManualViewHolder(v)
    }

    override fun onBindViewHolder(holder: UserManualViewHolder, position: Int) {
        holder.bind(items[position], userManualClickListener)
        if (position == selectedPosition) holder.setLoading(loading)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each call inverts loading, so two calls for the same manual first show and then clear the
     * loading state. With null, the whole list is redrawn and selectedPosition keeps its old
     * value. A manual that is not in items gives index -1, which matches no row.
     */
    fun toggleSelection(userManual: UserManual?) {
        loading = !loading
        if (userManual == null) notifyDataSetChanged()
        else {
            selectedPosition = items.indexOf(userManual)
            notifyItemChanged(selectedPosition)
        }
    }

    fun setItems(newItems: List<UserManual>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Ids are the row positions, so an item's id changes if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
