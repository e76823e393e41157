/*
 * Shows a dialog for picking the subject of a recording, with a schedule tab at index 0 and a
 * search tab at index 1, and sends the chosen subject back to the previous screen.
 * SubjectPresenter owns the lists, queries and paging. The dialog passes it user input (typed
 * text, filter and date changes, scrolling to the end, pull-to-refresh, row taps). It gets answers
 * back through the SubjectsView callbacks, which toggle progress bars, empty texts, the offline
 * banner and adapter refreshes. Both lists read the presenter's data live through one shared
 * SubjectDataSource. onCreate must inject and attach the presenter before onViewCreated restores
 * state, wires views and calls resetSearch.
 */
package com.garmevex.dictate.ui.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.task.adapter.SubjectDataSource
import com.garmevex.dictate.task.adapter.SubjectListAdapter
import com.garmevex.dictate.task.adapter.SubjectListType
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.navigation.RecorderRouter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.BundleKeys
import com.garmevex.dictate.common.util.currentTimestamp
import com.garmevex.dictate.common.util.isCameraEnabled
import com.garmevex.dictate.common.util.isMedicalFlagEnabled
import com.garmevex.dictate.common.widget.decoration.DividerItemDecoration
import com.garmevex.dictate.di.component.DaggerSubjectComponent
import com.garmevex.dictate.di.component.SubjectComponent
import com.garmevex.dictate.di.module.SubjectModule
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.presenter.ScheduleSubjectFilters
import com.garmevex.dictate.rules.presenter.SubjectPresenter
import com.garmevex.dictate.ui.fragment.ComponentProvider
import com.garmevex.dictate.ui.fragment.RecorderFragment
import com.garmevex.dictate.ui.view.custom.DateFilterView
import com.garmevex.dictate.ui.view.custom.TabTitleProvider
import kotlinx.android.synthetic.main.dialog_subject.*
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

class SubjectDialog : BaseDialog(), SubjectPresenter.SubjectsView {

    /**
     * Current schedule filters, replaced by the filter dialog and given a new date by the date
     * view; every findScheduleSubjects call here passes this object.
     */
    private var scheduleFilters = ScheduleSubjectFilters()
    /**
     * Matches any word holding at least one digit, so capitalizeWords leaves "room12" as it is but
     * turns "smith" into "Smith".
     */
    private val numberPattern = Regex(".*\\d.*")

    private val subjectComponent: SubjectComponent by lazy {
        DaggerSubjectComponent
            .builder()
            .parent(ComponentProvider.componentOf(this).component)
            .module(SubjectModule())
            .build()
    }

    /**
     * Resolved on first use in editSubject; the casts assume the parent is a NavHostFragment whose
     * primary navigation fragment is a RecorderFragment, and they throw ClassCastException
     * otherwise.
     */
    private val recorderController: RecorderRouter by lazy {
        ((parentFragment as NavHostFragment).childFragmentManager.primaryNavigationFragment as RecorderFragment).recorderRouter
    }

    /**
     * Assigned by subjectComponent.inject in onCreate; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var subjectPresenter: SubjectPresenter
    /**
     * Written to the saved state under the REVEAL_ANIMATION_DONE key in onSaveInstanceState.
     */
    private var revealAnimationDone: Boolean = false
    /**
     * Debounces typed searches: every text change clears its queue, so only the last pending
     * search runs; the no-argument constructor binds it to the creating thread's looper.
     */
    private val handler = Handler()
    /**
     * Chooses patient versus client strings; it stays true until restoreState runs, and
     * Bundle.getBoolean yields false when the key is absent.
     */
    private var medicalMode = true
    private var qrCodeEnabled = false

    private val filterListener = object : ScheduleSubjectFilterDialog.FiltersChangeListener {
        override fun onFiltersChanged(filters: ScheduleSubjectFilters) {
            // A filter result without a date keeps the previous date, so clearing other filters
            // never drops the selected day.
            scheduleFilters = filters.apply { date = date ?: scheduleFilters.date }
            // With a date, only the date view is updated and the listener returns without
            // querying; the query below runs only when neither the new nor the old filters carry a
            // date.
            if (scheduleFilters.date != null) {
                dateFilterView.setCurrentDate(scheduleFilters.date!!)
                return
            }
            subjectPresenter.findScheduleSubjects(true, currentTimestamp(), scheduleFilters)
        }
    }

    /**
     * The tapped row's tag is cast to Int and given to updateSubject; a view with a non-Int tag
     * would throw ClassCastException.
     */
    private val itemClickListener = View.OnClickListener { v ->
        subjectPresenter.updateSubject(v.tag as Int)
    }

    /**
     * Both adapters share this source and read the presenter's lists on every call, so refreshing
     * them only needs notifyDataSetChanged.
     */
    private val listSource: SubjectDataSource = object : SubjectDataSource {
        override fun getSubjectCount(listType: SubjectListType): Int = when (listType) {
            SubjectListType.SCHEDULE -> subjectPresenter.scheduleSubjects.size
            SubjectListType.SEARCH -> subjectPresenter.searchSubjects.size
        }

        override fun getSubject(listType: SubjectListType, position: Int): Subject? = when (listType) {
            // getOrNull gives null for a position outside the list instead of throwing.
            SubjectListType.SCHEDULE -> subjectPresenter.scheduleSubjects.getOrNull(position)
            SubjectListType.SEARCH -> subjectPresenter.searchSubjects.getOrNull(position)
        }

        // True while fewer search results are loaded than the presenter's total, e.g. 20 loaded of
        // 57 gives true and 57 of 57 gives false.
        override fun isSearching(): Boolean = subjectPresenter.searchSubjects.size < subjectPresenter.searchSubjectsCount
    }

    /**
     * Day of year at creation, compared against each time broadcast.
     */
    private var lastDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

    /**
     * Registered in onCreate and unregistered in onDestroy with the same activity.
     */
    private val timeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            intent.action ?: return
            // Each tick, clock change and time zone change checks whether the day has changed since
            // the last one; only a new day moves the date view on.
            val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
            // With lastDay 120, the first tick after midnight reads 121, advances the date view
            // and warns once; the next tick reads 121 again and does nothing. A year change from
            // 365 to 1 differs too, so it also triggers.
            if (day != lastDay) {
                dateFilterView.showNextDay()
                showDayChangedWarning()
            }
            lastDay = day
        }
    }

    /**
     * Presenter callbacks can arrive after the dialog is detached, when the synthetic view lookups
     * would fail, hence the isAdded guard.
     */
    private fun hideProgress(isSearch: Boolean) {
        if (!isAdded) {
            return
        }
        if (isSearch) {
            progressBarSearch.visibility = View.GONE
        } else {
            progressBarSchedule.visibility = View.GONE
        }
    }

    private fun isSearchTabSelected(): Boolean {
        // Index 1 is the search tab, matching the titles given in setupTabs.
        return tabLayout.selectedTabPosition == 1
    }

    /**
     * Arguments are read first and the saved state after, so after recreation the saved uuid,
     * search text and flags override the arguments.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        arguments?.getString("uuid")?.let { fileNameOnDevice ->
            subjectPresenter.uuid = fileNameOnDevice
        }
        arguments?.let { args ->
            medicalMode = args.getBoolean("medicalMode")
        }
        arguments?.let { args ->
            qrCodeEnabled = args.getBoolean("qrCodeEnabled")
        }
        arguments?.let { args ->
            qrCodeEnabled = args.getBoolean("qrCodeEnabled")
        }
        savedInstanceState?.getString("SubjectSearchText")?.let { subjectSearchText ->
            subjectPresenter.searchQuery = subjectSearchText
        }
        savedInstanceState?.getString("uuid")?.let { fileNameOnDevice ->
            subjectPresenter.uuid = fileNameOnDevice
        }
        if (savedInstanceState != null) {
            medicalMode = savedInstanceState.getBoolean("medicalMode")
        }
        if (savedInstanceState != null) {
            qrCodeEnabled = savedInstanceState.getBoolean("qrCodeEnabled")
        }
    }

    /**
     * The scanned code arrives through the observer, which dismisses the navigator and opens the
     * custom subject editor prefilled with Subject(value).
     */
    private fun openCameraReader() {
        DialogHelper.showDialog(this, CameraReaderDialog.getDialogClassName())
        DialogHelper.show(navigator, owner = this, observer = Observer<String> { barCodeQrValue ->
            navigator.dismiss()
            DialogHelper.showDialog(this, CameraReaderDialog.getDialogClassName())
            editSubject(Subject(barCodeQrValue))
        })
    }

    private fun showDayChangedWarning() {
        navigator.showMessage(resources.getString(R.string.warning), resources.getString(R.string.day_changed))
    }

    private fun showOfflineBanner() {
        // Only a banner that is INVISIBLE slides in; VISIBLE means it is already shown, and
        // animateOfflineModeOut sets INVISIBLE again at its end.
        if (offlineModeView == null || offlineModeView.visibility != View.INVISIBLE) {
            return
        }
        // Posting waits for layout so the banner's height is measured rather than 0.
        offlineModeView?.post {
            if (isAdded) {
                offlineModeView?.let { bannerView ->
                    val height = bannerView.height.toFloat()
                    offlineModeView?.visibility = View.VISIBLE
                    // Slides the banner and the schedule list down together by the banner height
                    // over 250 ms, e.g. 48 px moves both translationY values from 0 to 48.
                    val heightAnimator = ValueAnimator.ofFloat(0f, height)
                    heightAnimator.addUpdateListener { animation ->
                        (animation.animatedValue as? Float)?.let { value ->
                            offlineModeView?.translationY = value
                            scheduleSwipeRefreshLayout?.translationY = value
                        }
                    }
                    heightAnimator.duration = 250
                    heightAnimator.interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
                    heightAnimator.start()
                }
            }
        }
    }

    /**
     * Same isAdded guard as hideProgress; isSearch picks the search or schedule progress bar.
     */
    private fun showProgress(isSearch: Boolean) {
        if (!isAdded) {
            return
        }
        if (isSearch) {
            progressBarSearch.visibility = View.VISIBLE
        } else {
            progressBarSchedule.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the pull-to-refresh spinner of the list named by isSearch, only if the dialog is
     * added and that list is refreshing.
     */
    private fun stopRefreshing(isSearch: Boolean) {
        if (isSearch) {
            if (isAdded && searchSwipeRefreshLayout.isRefreshing) {
                searchSwipeRefreshLayout.isRefreshing = false
            }
        } else {
            if (isAdded && scheduleSwipeRefreshLayout.isRefreshing) {
                scheduleSwipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * A null subject is passed on as is; only a SubmitAction updates the subject, and any other
     * action just dismisses the editor.
     */
    private fun editSubject(subject: Subject?) {
        DialogHelper.showDialog(this, CustomSubjectDialog.getDialogClassName())
        recorderController.openCustomSubject(subject, medicalMode, qrCodeEnabled, this, Observer<CustomSubjectDialog.Companion.Action> { action ->
            navigator.dismiss()
            if (action is CustomSubjectDialog.Companion.Action.SubmitAction) {
                subjectPresenter.updateSubject(action.subject)
            }
        })
    }

    // Capitalizes the first letter of every word without digits; returns whether the text was changed
    private fun capitalizeWords(text: String, editText: EditText): Boolean {
        var textIsChanged = false
        // Splitting on single spaces and dropping empty pieces means that, when any word changes,
        // the rejoined text also loses repeated, leading and trailing spaces; e.g. "john  smith2
        // doe" becomes "John smith2 Doe".
        val convertedWords = text.split(" ").filter { it.isNotEmpty() }.map { word ->
            if (!numberPattern.matches(word) && Character.isLowerCase(word[0])) {
                textIsChanged = true
                word.replaceRange(0, 1, Character.toUpperCase(word[0]).toString())
            } else {
                word
            }
        }
        if (textIsChanged) {
            // setText fires the search TextWatcher again, which schedules a fresh search for the
            // capitalized text; the cursor is then moved to the end.
            editText.setText(convertedWords.joinToString(" "))
            editText.setSelection(editText.length())
        }
        return textIsChanged
    }

    /**
     * The current subject and the medical flag are captured once here, so later changes reach the
     * schedule list only through notifySubjectUpdated's setSubject.
     */
    private fun createSubjectAdapter(context: Activity, dataSource: SubjectDataSource, listType: SubjectListType): SubjectListAdapter {
        val medicalFlagEnabled = isMedicalFlagEnabled()
        val noSubject = context.resources.getString(R.string.no_subject)
        val currentSubject = subjectPresenter.currentSubject()
        val onSubjectListener = itemClickListener

        return SubjectListAdapter(listType, dataSource, medicalFlagEnabled, noSubject, currentSubject, onSubjectListener,
            TextAppearanceSpan(context, R.style.SubjectTopField),
            TextAppearanceSpan(context, R.style.SubjectName),
            TextAppearanceSpan(context, R.style.SubjectBottomField),
            TextAppearanceSpan(context, R.style.SubjectTopFieldDisabled),
            TextAppearanceSpan(context, R.style.SubjectNameDisabled),
            TextAppearanceSpan(context, R.style.SubjectBottomFieldDisabled),
            ContextCompat.getColor(context, R.color.disabledSubjectBackground),
            ContextCompat.getColor(context, R.color.disabledSubjectTextColor))
    }

    private fun resetSearch() {
        // The presenter's search state is invalidated for the selected tab before the views are
        // reset; clearing the box also passes through the TextWatcher.
        hideSoftKeyboard()
        subjectPresenter.invalidateSearch(isSearchTabSelected())

        if (isSearchTabSelected()) {
            // On the search tab, the hint text takes the place of the list until a query returns
            // results.
            textViewSearchEmpty.setText(if (medicalMode) R.string.patient_search_hint else R.string.client_search_hint)
            imageButtonCancel.visibility = View.GONE
            editTextInputSearch.setText("")
            textViewSearchEmpty.visibility = View.VISIBLE
        } else {
            imageButtonCancel.visibility = View.GONE
            editTextInputSearch.setText("")
            // On the schedule tab, a reset reloads the schedule with the current filters.
            subjectPresenter.findScheduleSubjects(true, currentTimestamp(), scheduleFilters)
        }
    }

    private fun updateCameraButtonVisibility() {
        // The scan button shows only when the camera is enabled and the qrCodeEnabled flag is set.
        if (isCameraEnabled() && qrCodeEnabled) {
            cameraReaderButton.visibility = View.VISIBLE
        } else {
            cameraReaderButton.visibility = View.GONE
        }
    }

    private fun setupRecyclerViews() {
        // With no activity, neither list gets a divider or adapter.
        activity?.let { fragmentActivity ->
            val recyclerViewDivider = DividerItemDecoration(fragmentActivity,
                R.drawable.recycler_view_settings_divider,
                resources.getDimensionPixelOffset(R.dimen.settings_divider_distance)
            )
            scheduleRecyclerView.addItemDecoration(recyclerViewDivider)
            searchRecyclerView.addItemDecoration(recyclerViewDivider)

            scheduleRecyclerView.adapter = createSubjectAdapter(fragmentActivity, listSource, SubjectListType.SCHEDULE)
            searchRecyclerView.adapter = createSubjectAdapter(fragmentActivity, listSource, SubjectListType.SEARCH)
            searchRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Loads the next search page when scrolling down reaches the end: with 10 rows
                    // visible, first visible 40 and 50 loaded, 10 + 40 >= 50 requests more. The
                    // searchSubjectsLoading check stops repeated requests while a page is loading.
                    if (dy > 0) {
                        val layoutManager = searchRecyclerView.layoutManager as LinearLayoutManager?
                        if (layoutManager != null) {
                            val visibleItemCount: Int = layoutManager.childCount
                            val totalItemCount: Int = layoutManager.itemCount
                            val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                            if (!subjectPresenter.searchSubjectsLoading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                subjectPresenter.findAllSubjects(false, currentTimestamp())
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Called from showSubjectResults, so a list's pull-to-refresh works only after its first
     * results arrive; each call replaces the earlier listener.
     */
    private fun setupRefreshLayout(isSearch: Boolean) {
        if (isSearch) {
            searchSwipeRefreshLayout.setColorSchemeResources(
                R.color.progressBarPrimary,
                R.color.colorAccentSecondary,
                R.color.colorAccentQuaternary
            )
            searchSwipeRefreshLayout.setOnRefreshListener {
                // Search refresh reruns the search only when results are already shown.
                if (isAdded && subjectPresenter.searchSubjects.isNotEmpty()) {
                    subjectPresenter.findAllSubjects(true, currentTimestamp())
                }
            }
        } else {
            scheduleSwipeRefreshLayout.setColorSchemeResources(
                R.color.progressBarPrimary,
                R.color.colorAccentSecondary,
                R.color.colorAccentQuaternary
            )
            scheduleSwipeRefreshLayout.setOnRefreshListener {
                if (isAdded) {
                    subjectPresenter.findScheduleSubjects(true, currentTimestamp(), scheduleFilters)
                }
            }
        }
    }

    private fun setupTabs() {
        // Tab titles come from the delegate; index 0 is the schedule and 1 the patient or client
        // search.
        tabLayout?.setupWithViewPager(viewPager, true)

        viewPager.setDelegate(object : TabTitleProvider {
            override fun getTabTitle(position: Int): String = when (position) {
                0 -> context?.getString(R.string.schedule) ?: ""
                1 -> (if (medicalMode) context?.getString(R.string.patients) else context?.getString(R.string.clients)) ?: ""
                else -> ""
            }
        })

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        // The schedule query is read before resetSearch clears the box, then
                        // written back so the schedule tab keeps its text.
                        val scheduleQuery = subjectPresenter.scheduleQuery
                        buttonScheduleFilter.visibility = View.VISIBLE
                        buttonSearch.visibility = View.GONE
                        resetSearch()
                        editTextInputSearch.setText(scheduleQuery)
                        editTextInputSearch.hint = resources.getString(if (medicalMode) R.string.search_schedule else R.string.search_client)
                    }
                    1 -> {
                        val query = subjectPresenter.searchQuery
                        buttonScheduleFilter.visibility = View.GONE
                        buttonSearch.visibility = View.VISIBLE
                        editTextInputSearch.setText(query)
                        // An empty stored search query resets the search tab to its hint;
                        // otherwise the previous results and the cancel button are shown.
                        if (editTextInputSearch.text.isNullOrEmpty()) {
                            resetSearch()
                        } else {
                            searchRecyclerView.visibility = View.VISIBLE
                            imageButtonCancel.visibility = View.VISIBLE
                            textViewSearchEmpty.visibility = View.GONE
                        }
                        editTextInputSearch.hint = resources.getString(if (medicalMode) R.string.search_patient else R.string.search_client)
                    }
                }
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        // Back hides the keyboard before dismissing.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
        toolbar.setNavigationOnClickListener {
            hideSoftKeyboard()
            navigator.dismiss()
        }
        buttonScheduleFilter.setOnClickListener {
            // The filter dialog gets the current filters and the presenter's subject types; its
            // result comes back through filterListener.
            val dialog = ScheduleSubjectFilterDialog.create(scheduleFilters, subjectPresenter.subjectTypes)
            dialog.setOnFiltersChangeListener(filterListener)
            dialog.show(childFragmentManager, "filter_schedule_subject")
        }
        dateFilterView.setOnDayUpdateListener(object : DateFilterView.OnDateUpdateListener {
            // A new day from the date view is stored in the filters and reloads the schedule.
            override fun onDateChanged(date: Date) {
                scheduleFilters.date = date
                subjectPresenter.findScheduleSubjects(true, currentTimestamp(), scheduleFilters)
            }
        })
        newSubjectButton.setOnClickListener {
            // The button is off for 700 ms so a double tap cannot open two editors.
            newSubjectButton?.isEnabled = false
            newSubjectButton.postDelayed({
                newSubjectButton?.isEnabled = true
            }, 700)
            editSubject(subjectPresenter.currentSubject())
        }
        // The search button does nothing for an empty box.
        buttonSearch.setOnClickListener {
            if (!editTextInputSearch.text.isNullOrEmpty()) {
                subjectPresenter.findAllSubjects(true, currentTimestamp())
            }
        }
        imageButtonCancel.setOnClickListener {
            resetSearch()
        }
        // The starting hint is for the schedule tab; setupTabs swaps it on tab changes.
        editTextInputSearch.hint = resources.getString(if (medicalMode) R.string.search_schedule else R.string.search_client)
        // Input is capped at 1000 characters, and sentence capitalization is requested from the
        // keyboard.
        editTextInputSearch.filters = arrayOf(InputFilter.LengthFilter(1000))
        editTextInputSearch.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        editTextInputSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The query is trimmed at change time; capitalizeWords is given the untrimmed
                // text.
                val query = s.toString().trim()
                imageButtonCancel.visibility = if (s.length > 0) View.VISIBLE else View.GONE
                // Each keystroke cancels the pending search, so typing "ann" quickly runs one
                // search 500 ms after the last key. When capitalization changed the text, the
                // search is skipped because the resulting setText schedules its own.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    if (capitalizeWords(s.toString(), editTextInputSearch)) {
                        return@postDelayed
                    }
                    subjectPresenter.searchSubject(query, isSearchTabSelected(), currentTimestamp())
                }, 500)
            }
        })
        // The keyboard's search action loads the full result list and consumes the event; other
        // actions fall through.
        editTextInputSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                subjectPresenter.findAllSubjects(true, currentTimestamp())
                true
            } else {
                false
            }
        }
        // Leaving the box with no search results brings back the empty text; focusing it hides
        // that text.
        editTextInputSearch.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && subjectPresenter.searchSubjects.isEmpty()) {
                textViewSearchEmpty.visibility = View.VISIBLE
            } else {
                textViewSearchEmpty.visibility = View.GONE
            }
        }
        // Touching either list hides the keyboard; returning false lets the list still scroll and
        // handle clicks.
        scheduleRecyclerView.setOnTouchListener { _, _ ->
            hideSoftKeyboard()
            false
        }
        searchRecyclerView.setOnTouchListener { _, _ ->
            hideSoftKeyboard()
            false
        }
        cameraReaderButton.setOnClickListener {
            openCameraReader()
        }
    }

    private fun animateOfflineModeOut() {
        // Only a VISIBLE banner slides back from its current offset to 0.
        if (offlineModeView != null && offlineModeView.visibility == View.VISIBLE) {
            offlineModeView?.post {
                if (ready()) {
                    offlineModeView?.let { bannerView ->
                        val heightAnimator = ValueAnimator.ofFloat(bannerView.translationY, 0f)
                        heightAnimator.addUpdateListener { animation ->
                            (animation.animatedValue as? Float)?.let { value ->
                                offlineModeView?.translationY = value
                                scheduleSwipeRefreshLayout?.translationY = value
                            }
                        }
                        heightAnimator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}

                            // Ending as INVISIBLE lets showOfflineBanner show the banner again
                            // later.
                            override fun onAnimationEnd(animation: Animator) {
                                if (isAdded) {
                                    offlineModeView?.visibility = View.INVISIBLE
                                }
                            }

                            override fun onAnimationCancel(animation: Animator) {}
                        })
                        heightAnimator.duration = 250
                        heightAnimator.interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
                        heightAnimator.start()
                    }
                }
            }
        }
    }

    private fun hideSoftKeyboard() {
        // Focus is cleared and the keyboard hidden through the box's window token; nothing happens
        // when detached.
        if (isAdded && editTextInputSearch != null) {
            editTextInputSearch.clearFocus()
            editTextInputSearch?.let { editText ->
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(editText.windowToken, 0)
            }
        }
    }

    /**
     * The delay is ignored and the dialog closes at once.
     */
    override fun dismissCard(delay: Long) {
        dismiss()
    }

    // SubjectsView implementation
    override fun notifyEmptyResults(isSearch: Boolean) {
        // An empty result refreshes the adapter first so stale rows are dropped, then swaps the
        // list for the matching empty text.
        if (isSearch) {
            searchRecyclerView.adapter?.notifyDataSetChanged()
            searchRecyclerView.visibility = View.GONE
            textViewSearchEmpty.visibility = View.VISIBLE
            textViewSearchEmpty.setText(if (medicalMode) R.string.no_patients else R.string.no_clients)
        } else {
            scheduleRecyclerView.adapter?.notifyDataSetChanged()
            scheduleRecyclerView.visibility = View.GONE
            textViewScheduleEmpty.visibility = View.VISIBLE
            textViewScheduleEmpty.setText(R.string.no_schedules)
        }
    }

    override fun notifyInvalidToken() {
        // Both spinners stop before the dialog is dismissed.
        stopRefreshing(isSearch = false)
        stopRefreshing(isSearch = true)
        navigator.dismiss()
    }

    /**
     * The schedule adapter gets the new subject so its rows reflect the choice.
     */
    override fun notifySubjectUpdated(subject: Subject) {
        val adapter = scheduleRecyclerView.adapter
        if (adapter != null) {
            (adapter as? SubjectListAdapter)?.setSubject(subject)
            adapter.notifyDataSetChanged()
        }

        // The previous screen reads the subject from its savedStateHandle under className, the
        // value resultKey returns.
        findNavController().previousBackStackEntry?.savedStateHandle?.set(className, subject)

        navigator.dismiss()
    }

    override fun onCreate(state: Bundle?) {
        // Injection must precede super.onCreate and attachView, since the presenter field is
        // lateinit.
        subjectComponent.inject(this)
        super.onCreate(state)
        // The receiver listens for minute ticks and clock and zone changes to catch a new day.
        activity?.registerReceiver(timeReceiver, timeChangeFilter)
        subjectPresenter.attachView(this)
    }

    override fun onDestroy() {
        // Matches the registerReceiver in onCreate.
        activity?.unregisterReceiver(timeReceiver)
        // A search still waiting for its 500 ms would run after the views are gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys match those read in restoreState, so recreation keeps the query, uuid and
        // flags.
        outState.putBoolean(BundleKeys.AnimationStateKey.REVEAL_ANIMATION_DONE.key, revealAnimationDone)
        outState.putString("SubjectSearchText", subjectPresenter.searchQuery)
        outState.putString("uuid", subjectPresenter.uuid)
        outState.putBoolean("medicalMode", medicalMode)
        outState.putBoolean("qrCodeEnabled", qrCodeEnabled)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // ADJUST_NOTHING keeps the layout fixed when the keyboard opens.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        super.onViewCreated(view, savedInstanceState)
        // State must be restored before setup, since medicalMode and qrCodeEnabled pick the hints,
        // titles and camera button.
        restoreState(savedInstanceState)
        AnalyticsTracker.trackScreen(activity, "Subject screen")
        setupListeners()
        setupTabs()
        setupRecyclerViews()
        updateCameraButtonVisibility()
        // Runs last, after the adapters exist, so the first results have lists to fill.
        resetSearch()
    }

    override fun ready(): Boolean {
        // Used to skip banner animations once the dialog is detached.
        return isAdded
    }

    override fun showError(errorMessage: ErrorMessage, isSearch: Boolean) {
        // Spinners and progress stop for every error, including 401, which then returns with no
        // message.
        stopRefreshing(isSearch)
        hideProgress(isSearch)

        val code = errorMessage.code
        val message = errorMessage.message

        if (code == 401) {
            return
        }

        // Codes 600, 601, 602 and -1, or an empty message, show the offline banner; any other
        // error, e.g. code 500 with text, hides the banner and shows the message.
        if (arrayOf(602, 601, 600, -1).contains(errorMessage.code) || message.isEmpty()) {
            showOfflineBanner()
        } else {
            animateOfflineModeOut()
            navigator.showMessage(resources.getString(R.string.warning), message)
        }
    }

    override fun showLoading(isSearch: Boolean) {
        showProgress(isSearch)
    }

    override fun showSubjectResults(isSearch: Boolean) {
        // Results hide progress and the offline banner, stop refreshing and enable pull-to-refresh
        // for that list.
        hideProgress(isSearch)
        animateOfflineModeOut()
        stopRefreshing(isSearch)
        setupRefreshLayout(isSearch)

        if (isSearch) {
            textViewSearchEmpty.visibility = View.GONE
            searchRecyclerView.visibility = View.VISIBLE
            searchRecyclerView.adapter?.notifyDataSetChanged()
            // The keyboard is hidden once search results appear.
            hideSoftKeyboard()
        } else {
            scheduleRecyclerView.adapter?.notifyDataSetChanged()
            scheduleRecyclerView.visibility = View.VISIBLE
            textViewScheduleEmpty.visibility = View.GONE
        }
    }

    override fun usesTransparentStatus(): Boolean = false

    override fun getLayoutId(): Int = R.layout.dialog_subject

    companion object {
        /**
         * Serves both as the dialog name and as the key for the result passed back.
         */
        private val className: String = SubjectDialog::class.java.name

        /**
         * ACTION_TIME_TICK arrives each minute; the other two cover manual clock and zone changes.
         */
        private val timeChangeFilter: IntentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
        }

        fun getDialogClassName(): String = className
        fun resultKey(): String = className
    }
}
