/*
 * Bottom-sheet dialog where the user picks a list type and a subject type for a schedule filter,
 * then applies or clears them. create packs an initial ScheduleSubjectFilters and the available
 * subject types into the arguments. The lazy filters property rebuilds the filters from those
 * arguments, and onViewCreated reads the subject types and fills the labels. Each pick in a nested
 * AlertDialog writes into the same filters object and refreshes the labels. Nothing reaches the
 * listener until Apply or Clear, which both call onFiltersChanged and then dismiss, while Close
 * only dismisses.
 */
package com.garmevex.dictate.ui.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.rules.presenter.ScheduleSubjectFilters
import com.garmevex.dictate.ui.activity.HomeActivity
import com.garmevex.dictate.util.listTypes
import java.util.Date

class ScheduleSubjectFilterDialog : BottomSheetDialogFragment() {

    /**
     * Set only through setOnFiltersChangeListener and kept as a plain field, not in the arguments.
     * When it is null, apply and clear still dismiss but report nothing.
     */
    private var listener: FiltersChangeListener? = null

    /**
     * Stays empty until onViewCreated reads ARG_SUBJECTS_TYPE. An empty list makes the
     * subject-type row show an error dialog instead of the picker.
     */
    private var subjectTypes: List<String> = emptyList()

    /**
     * Built on first access from the arguments, then mutated in place. Every listener call
     * receives this same instance. create omits the date key when the initial date is null, and
     * the date is then null too.
     */
    private val filters: ScheduleSubjectFilters by lazy {
        ScheduleSubjectFilters().apply {
            arguments?.run {
                date = if (containsKey(ARG_INITIAL_FILTERS_DATE)) Date(getLong(ARG_INITIAL_FILTERS_DATE)) else null
                listType = getString(ARG_INITIAL_FILTERS_LIST_TYPE)
                patientType = getString(ARG_INITIAL_FILTERS_SUBJECT_TYPE)
            }
        }
    }

    fun setOnFiltersChangeListener(onScheduleSubjectFiltersChange: FiltersChangeListener) {
        listener = onScheduleSubjectFiltersChange
    }

    /**
     * Casts the host activity to HomeActivity on first access, so the dialog must be hosted by
     * HomeActivity or that access throws ClassCastException.
     */
    val navigator: DialogHelper by lazy {
        (activity as HomeActivity).router
    }

    private fun applyFilters() {
        listener?.onFiltersChanged(filters)
        dismiss()
    }

    /**
     * Clear sets the date to the current moment rather than null and notifies at once. A picker
     * selection, by contrast, waits for Apply.
     */
    private fun clearFilters() {
        filters.listType = null
        filters.patientType = null
        filters.date = Date()
        updateFilterLabels()
        listener?.onFiltersChanged(filters)
        dismiss()
    }

    private fun bindClickListeners() {
        requireView().findViewById<AppCompatTextView>(ViewIds.textViewClose)
            .setOnClickListener { dismiss() }
        requireView().findViewById<AppCompatTextView>(ViewIds.textViewClear)
            .setOnClickListener { clearFilters() }
        requireView().findViewById<RelativeLayout>(ViewIds.relativeLayoutListType)
            .setOnClickListener { showListTypeDialog() }
        requireView().findViewById<RelativeLayout>(ViewIds.relativeLayoutSubjectType)
            .setOnClickListener {
                if (subjectTypes.isEmpty()) {
                    navigator.showErrorDialog(
                        getString(R.string.error_title_no_patient_type_list),
                        getString(R.string.error_description_no_patient_type_list)
                    )
                } else {
                    showSubjectTypeDialog()
                }
            }
        requireView().findViewById<Button>(ViewIds.buttonApplyFilter)
            .setOnClickListener { applyFilters() }
    }

    private fun showListTypeDialog() {
        // requireContext and resources throw once the fragment is detached, so a click that
        // arrives late returns here instead.
        if (!isAdded) {
            return
        }
        val adapter =
            ArrayAdapter<String?>(requireContext(), R.layout.option_dialog_schedule_subject_filter)
        // The options come from listTypes(), and the tapped string is stored unchanged in
        // filters.listType.
        adapter.addAll(listTypes())

        val builder =
            AlertDialog.Builder(
                requireContext(),
                R.style.AppDialog
            )
        builder.setTitle(R.string.select_list)
        builder.setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
        builder.setAdapter(adapter) { dialog, position ->
            val selectedItem = adapter.getItem(position)
            filters.listType = selectedItem
            updateFilterLabels()
            dialog.dismiss()
        }

        val dialog = builder.show()
        // The dialog's buttons exist only after show(), so the negative button is recolored
        // afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(resources.getColor(R.color.urgent_state_color))
    }

    private fun showSubjectTypeDialog() {
        if (!isAdded) {
            return
        }

        val adapter =
            ArrayAdapter<String?>(requireContext(), R.layout.option_dialog_schedule_subject_filter)
        adapter.addAll(subjectTypes)

        val builder =
            AlertDialog.Builder(
                requireContext(),
                R.style.AppDialog
            )
        builder.setTitle(R.string.select_subject_subject_type)
        builder.setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
        builder.setAdapter(adapter) { dialog, position ->
            val selectedItem = adapter.getItem(position)
            filters.patientType = selectedItem
            updateFilterLabels()
            dialog.dismiss()
        }

        val dialog = builder.show()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(resources.getColor(R.color.urgent_state_color))
    }

    /**
     * A null filter value shows its prompt string instead. For example, after clearFilters both
     * rows read their select prompts. The date is not shown here.
     */
    private fun updateFilterLabels() {
        requireView().findViewById<AppCompatTextView>(ViewIds.textViewSubjectTypeValue).text =
            filters.patientType ?: getString(R.string.select_subject_subject_type)
        requireView().findViewById<AppCompatTextView>(ViewIds.textViewListTypeValue).text =
            filters.listType ?: getString(R.string.select_subject_list_type)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_schedule_subject_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindClickListeners()
        arguments?.run {
            // A missing array leaves subjectTypes empty, which routes subject-type taps to the
            // error dialog.
            getStringArray(Companion.ARG_SUBJECTS_TYPE)?.let {
                subjectTypes = it.asList()
            }
        }
        // In the normal flow this is the first read of filters, so it triggers the lazy rebuild
        // from the arguments.
        updateFilterLabels()
    }

    interface FiltersChangeListener {
        /**
         * Called once per apply or clear, just before the dialog dismisses itself.
         */
        fun onFiltersChanged(filters: ScheduleSubjectFilters)
    }

    companion object {
        private const val ARG_INITIAL_FILTERS_DATE = "initialFiltersDate"
        private const val ARG_INITIAL_FILTERS_LIST_TYPE = "initialFiltersListType"
        private const val ARG_INITIAL_FILTERS_SUBJECT_TYPE = "initialFiltersSubjectType"
        private const val ARG_SUBJECTS_TYPE = "subjectsType"

        fun create(
            initialFiltersSchedule: ScheduleSubjectFilters,
            subjectTypes: List<String>
        ): ScheduleSubjectFilterDialog {
            val dialog = ScheduleSubjectFilterDialog()
            val args = Bundle().apply {
                // The date is written only when it is non-null, which the filters property detects
                // with containsKey. For example, a date at epoch millis 0 is still stored and
                // comes back as Date(0).
                initialFiltersSchedule.date?.let { date ->
                    putLong(
                        ARG_INITIAL_FILTERS_DATE,
                        date.time
                    )
                }
                // Null list and subject types are stored as null strings, and getString returns
                // null for them on the way back.
                putString(ARG_INITIAL_FILTERS_LIST_TYPE, initialFiltersSchedule.listType)
                putString(ARG_INITIAL_FILTERS_SUBJECT_TYPE, initialFiltersSchedule.patientType)
                // The list is copied into an array for the Bundle, and onViewCreated turns it back
                // into a list with asList.
                putStringArray(ARG_SUBJECTS_TYPE, subjectTypes.toTypedArray())
            }
            dialog.arguments = args
            return dialog
        }
    }
}
