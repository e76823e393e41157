/*
 * Shows a paged, searchable and date-filterable list of past tasks, and lets the user play each
 * task's audio through PlaybackService. onCreate injects and attaches the presenter, and onResume
 * registers the broadcast receiver and loads data. The presenter then calls back onTasksLoaded or
 * onError, which build or refresh the adapter and the warning view. Row callbacks from the adapter
 * become playback intents, detail dialogs or next-page requests. The service reports state through
 * local broadcasts that update the presenter's playing task id. onPause pauses the presenter and
 * playback and unregisters the receiver, and lastPosition, snackbar and playbackProgressCallback
 * carry state between these callbacks.
 */
package com.garmevex.dictate.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.bold
import androidx.core.text.color
import androidx.core.text.scale
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.task.adapter.HistoryCallback
import com.garmevex.dictate.task.adapter.TaskHistoryAdapter
import com.garmevex.dictate.common.navigation.FragmentUtils
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.ClearableFragment
import com.garmevex.dictate.util.Product
import com.garmevex.dictate.common.widget.decoration.DividerItemDecoration
import com.garmevex.dictate.di.component.DaggerDictateComponent
import com.garmevex.dictate.di.component.DictateComponent
import com.garmevex.dictate.di.module.AppModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.model.event.TaskStatus
import com.garmevex.dictate.rules.presenter.TaskHistoryPresenter
import com.garmevex.dictate.service.audio.PlaybackService
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskHistoryListener
import com.garmevex.dictate.ui.view.custom.KeyboardEditText
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_task_history.*

class TaskHistoryFragment : BaseDictateFragment(), TaskHistoryPresenter.TaskHistoryView, ClearableFragment {
    // TAG is also the key passed to updateSavedStateHandle before navigating back, and
    // navigationId gives this screen's destination id.
    companion object {
        val TAG: String = TaskHistoryFragment::class.java.name
        fun resultKey(): String = TAG
        fun navigationId(): Int = R.id.taskHistoryFragment
    }

    // Set by component.inject in onCreate before super.onCreate, so every listener and lifecycle
    // method below can use it.
    @Inject
    lateinit var taskHistoryPresenter: TaskHistoryPresenter

    // Holds the playback error snackbar only while it is on screen; its dismiss callback sets this
    // back to null, and a newer error overwrites the reference.
    private var snackbar: Snackbar? = null
    // Highest adapter position that has asked for a page. For example, positions 20, 20 and 40
    // request two pages, because the repeated 20 is not greater. Refresh and retry reset it to 0
    // so paging can start again.
    private var lastPosition: Int = 0
    // A one-shot hook set by metadataFetcher and run when the service broadcasts
    // OnRealPlaybackMetadataFetch; it clears itself after one use. A second fetch made before the
    // reply replaces the first caller's callback.
    private var playbackProgressCallback: ((Double) -> Unit)? = null

    // Built lazily on first access, which is the inject call in onCreate, from the application's
    // app component plus an AppModule over the same application.
    private val component: DictateComponent by lazy {
        DaggerDictateComponent
                .builder()
                .appComponent(FragmentExtensions.application(this).appComponent())
                .appModule(AppModule(FragmentExtensions.application(this)))
                .build()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_task_history

    private val itemClickListener = object : TaskClickListener {
        // A priority tap is handled exactly like a play tap for that row.
        override fun onPriorityClick(position: Int, clickedId: Int, rootView: View, view: View) {
            onPlayClick(position)
        }

        override fun onPlayClick(position: Int) {
            // getTask may yield null for the position, in which case the tap does nothing.
            taskHistoryPresenter.getTask(position)?.let { startPlaybackForTask(position, it) }
        }
    }

    private val itemSelectListener = object : ApprovalTaskClickListener {
        override fun onTaskClick(position: Int, itemView: View) {
            // Rows whose status is NEW open no details; any other task opens the details dialog by
            // its id.
            taskHistoryPresenter.getTask(position)?.let { task ->
                if (task.status == TaskStatus.NEW.value) {
                    return
                }
                dialogHelper.showTaskDetails(false, task.id)
            }
        }
    }

    private val loadMoreListener = object : TaskHistoryListener {
        override fun onPageReached(position: Int) {
            // Only positions past the last one that asked can trigger a page, so rebinding rows
            // while scrolling back up never requests again.
            if (position > lastPosition) {
                lastPosition = position
                try {
                    // The 500 ms delay is followed by a ready() check, because the fragment may be
                    // detached or hidden by then. A failure to post is passed to
                    // LoggerDelegate.emitter if one is set.
                    Handler().postDelayed({
                        if (ready()) {
                            taskHistoryPresenter.nextPage()
                        }
                    }, 500)
                } catch (e: Exception) {
                    LoggerDelegate.emitter?.invoke(e)
                }
            }
        }
    }

    private val metadataFetcher = object : HistoryCallback {
        // The returned function takes the caller's result callback, asks the service for metadata,
        // and stores a wrapper that forwards the reported progress once.
        override fun playbackProgressFetcher(): ((((Double) -> Unit)) -> Unit) {
            return { result ->
                val intent = Intent(FragmentExtensions.application(this@TaskHistoryFragment), PlaybackService::class.java)
                intent.action = "FetchPlaybackMetadata"
                // The request goes out before the callback is stored, so the two happen in that
                // order on this thread; the reply arrives later through playbackReceiver.
                ContextCompat.startForegroundService(requireContext(), intent)
                playbackProgressCallback = { progress ->
                    result(progress)
                    playbackProgressCallback = null
                }
            }
        }
    }

    private val playbackReceiver = object : BroadcastReceiver() {
        // Active only between onResume and onPause. It accepts intents whose action equals
        // PlaybackService.className and switches on the BroadcastReceiverType extra; unknown types
        // and a missing type are ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != PlaybackService.className) {
                return
            }

            val receiverType = intent.getStringExtra("BroadcastReceiverType") ?: return
            when (receiverType) {
                "OnPrepared" -> {
                    // OnPrepared, OnResume and OnBuffering mark the broadcast taskId as playing,
                    // with -1 when the extra is absent. OnFinished, OnStopped, OnError, OnPaused
                    // and OnReset clear it with -1.
                    val taskId = intent.getIntExtra("taskId", -1)
                    taskHistoryPresenter.updateTaskIdPlaying(taskId)
                }
                "OnFinished" -> {
                    // Should finish it off
                    taskHistoryPresenter.updateTaskIdPlaying(-1)
                }
                "OnResume" -> {
                    val taskId = intent.getIntExtra("taskId", -1)
                    taskHistoryPresenter.updateTaskIdPlaying(taskId)
                }
                "OnStopped" -> {
                    taskHistoryPresenter.updateTaskIdPlaying(-1)
                }
                "OnBuffering" -> {
                    val taskId = intent.getIntExtra("taskId", -1)
                    taskHistoryPresenter.updateTaskIdPlaying(taskId)
                }
                "OnError" -> {
                    taskHistoryPresenter.updateTaskIdPlaying(-1)

                    // Both codes default to -1 when the extra is missing, and -1 falls through to
                    // the else branches below.
                    val what = intent.getIntExtra("What", -1)
                    val extra = intent.getIntExtra("Extra", -1)

                    // Network related errors come in the extra code; anything else falls back to elseHandler
                    fun resolveByExtra(elseHandler: () -> Int): Int {
                        // Checks the extra code first and only then uses the message supplied by
                        // the caller.
                        return when (extra) {
                            Int.MIN_VALUE -> R.string.no_internet_playback_error
                            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> R.string.time_out_playback_error
                            else -> elseHandler()
                        }
                    }

                    // Worked cases: what=SERVER_DIED with extra=TIMED_OUT gives the time-out text,
                    // and with any other extra gives the server-died text. what=808 gives
                    // file-not-found whatever extra is. Any unlisted what gives the unknown-error
                    // text.
                    val errorDescription = when (what) {
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> resolveByExtra { R.string.unknown_playback_error }
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> resolveByExtra { R.string.server_died_playback_error }
                        808 -> R.string.file_not_found_playback
                        else -> R.string.unknown_playback_error
                    }

                    // The synthetic view lookup returns null once the view is gone, so no snackbar
                    // is shown, though the playing id has already been cleared.
                    if (homeCoordinatorLayout == null) {
                        return
                    }

                    // A new snackbar replaces the reference without dismissing one that is still
                    // visible.
                    snackbar = Snackbar.make(
                            homeCoordinatorLayout,
                            errorDescription,
                            Snackbar.LENGTH_SHORT
                    )
                    // The callback runs on every dismissal, including timeout and swipe, which
                    // keeps the snackbar field only set while a snackbar is shown.
                    snackbar?.addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            snackbar = null
                        }
                    })
                    snackbar?.show()
                }
                "OnRealPlaybackMetadataFetch" -> {
                    // A missing Progress extra arrives as -1.0 and is still handed to the pending
                    // callback; with no pending callback the value is dropped.
                    val progress = intent.getIntExtra("Progress", -1)
                    playbackProgressCallback?.invoke(progress.toDouble())
                }
                "OnPaused" -> {
                    taskHistoryPresenter.updateTaskIdPlaying(-1)
                }
                "OnReset" -> {
                    taskHistoryPresenter.updateTaskIdPlaying(-1)
                }
                "OnPlaybackNotAllowed" -> {
                    // Shows a dialog only; the playing task id is left as it was.
                    dialogHelper.showMessage(
                            resources.getString(R.string.warning),
                            resources.getString(R.string.audio_playback_blocked)
                    )
                }
            }
        }
    }

    private val searchTextWatcher = object : TextWatcher {
        // Every edit filters by the full current text, treating null as empty, and shows the
        // search spinner until onTasksLoaded or onError calls applySearchState(false).
        override fun afterTextChanged(s: Editable?) {
            taskHistoryPresenter.filter(s?.toString() ?: "")
            applySearchState(true)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    // Clearing the text fires searchTextWatcher too. applySearchState(true) then hides both search
    // buttons behind the spinner, and the later applySearchState(false) brings back the search
    // button because the field is gone by then.
    private fun hideSearchView() {
        hideKeyboard()
        searchButton.visibility = View.VISIBLE
        toolbarTitle.visibility = View.VISIBLE
        searchEditText.visibility = View.GONE
        searchEditText.text = Editable.Factory.getInstance().newEditable("")
        taskHistoryPresenter.filter("")
        applySearchState(true)
    }

    // Called by the presenter when the session token is rejected, and hands over to the dialog
    // helper's logout.
    override fun notifyInvalidToken() {
        dialogHelper.logout(true, true)
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(
                R.color.progressBarPrimary,
                R.color.colorAccentSecondary,
                R.color.colorAccentQuaternary)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Paging restarts from scratch: the page guard is reset, presenter data is
                // cleared, and the first page is loaded again.
                lastPosition = 0
                taskHistoryPresenter.resetData()
                taskHistoryPresenter.loadData()
            }
        })
    }

    private fun setupToolbar() {
        // The activity may be null or not an AppCompatActivity, and then the toolbar is left
        // unset; the up arrow's clicks reach onOptionsItemSelected as android.R.id.home.
        val activity = activity as AppCompatActivity?
        if (activity != null) {
            activity.setSupportActionBar(toolbar)

            val supportActionBar = activity.supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                supportActionBar.setDisplayShowHomeEnabled(true)
            }
        }
    }

    private fun setupListeners() {
        setupToolbar()
        // The calendar icon is tinted up front to match any date range the presenter already
        // holds.
        updateCalendarButton()
        searchButton.setOnClickListener {
            searchButton.visibility = View.GONE
            toolbarTitle.visibility = View.GONE

            searchEditText.visibility = View.VISIBLE
            cancelSearchButton.visibility = View.VISIBLE
            // Focus must be taken before showSoftInput, which only opens the keyboard for a
            // focused view.
            searchEditText.requestFocus()

            val inputMethodManager = activity?.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
        }

        cancelSearchButton.setOnClickListener { hideSearchView() }
        calendarButton.setOnClickListener {
            // The picker opens on the presenter's current range. Its observer closes the picker,
            // filters by the chosen closed range, or by null when none is returned, then re-tints
            // the button and shows the spinner.
            dialogHelper.showCalendar(taskHistoryPresenter.dateRange, this,
                    Observer<CalendarFragment.CalendarRangeUpdated?> { calendarRange ->
                        FragmentUtils.dismissByTag(this, CalendarFragment.resultKey())

                        taskHistoryPresenter.filter(calendarRange?.let { it.dateRangeStart..it.dateRangeEndInclusive })
                        updateCalendarButton()
                        applySearchState(true)
                    })
        }

        warningTextView.setOnClickListener {
            // Tapping the warning acts as a retry: it shows the full-screen progress bar and hides
            // both the list and the warning.
            taskHistoryProgressBar.visibility = View.VISIBLE
            swipeRefreshLayout.visibility = View.GONE
            warningTextView.visibility = View.GONE

            try {
                // The 300 ms delay is followed by a ready() check, so a retry is dropped if the
                // fragment is detached or hidden meanwhile.
                Handler().postDelayed({
                    if (ready()) {
                        lastPosition = 0
                        taskHistoryPresenter.resetData()
                        taskHistoryPresenter.loadData()
                    }
                }, 300)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }

        // Adds a 255-character cap to the field's existing input filters rather than replacing
        // them.
        searchEditText.filters += InputFilter.LengthFilter(255)
        searchEditText.addTextChangedListener(searchTextWatcher)
        searchEditText.setListener(object : KeyboardEditText.Listener {
            // Dismissing the keyboard closes search completely, which also clears the query.
            override fun onKeyboardDismissed(editText: KeyboardEditText) {
                hideSearchView()
            }
        })
    }

    private fun hideKeyboard() {
        // The synthetic view is null when there is no view, for example when called after the view
        // is destroyed.
        if (searchEditText == null) {
            return
        }
        if (searchEditText.visibility == View.VISIBLE) {
            searchEditText?.let {
                val inputMethodManager = activity?.getSystemService(
                        Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputMethodManager?.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }
    }

    private fun registerPlaybackReceiver() {
        // The filter uses the same action string that onReceive checks, and
        // unregisterPlaybackReceiver in onPause undoes this.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                playbackReceiver, IntentFilter(PlaybackService.className))
    }

    // NEW tasks are ignored, and playPauseStatus chooses the service action. PAUSED sends
    // ResumePlayback, PLAYING sends PausePlayback with CanStopService false, and INIT or
    // PLAYBACK_ERROR send StartPlayback. Any other status sends nothing.
    private fun startPlaybackForTask(position: Int, task: Task) {
        if (task.status == TaskStatus.NEW.value) {
            return
        }

        when (task.playPauseStatus) {
            PlayPauseStatus.PAUSED.value -> {
                val intent = Intent(FragmentExtensions.application(this@TaskHistoryFragment), PlaybackService::class.java)
                intent.action = "ResumePlayback"
                ContextCompat.startForegroundService(requireContext(), intent)
            }
            PlayPauseStatus.PLAYING.value -> {
                val intent = Intent(FragmentExtensions.application(this@TaskHistoryFragment), PlaybackService::class.java)
                intent.action = "PausePlayback"
                intent.putExtra("CanStopService", false)
                ContextCompat.startForegroundService(requireContext(), intent)
            }
            PlayPauseStatus.INIT.value, PlayPauseStatus.PLAYBACK_ERROR.value -> {
                val filePath = task.audio?.mp3
                // A null or empty mp3 path means there is nothing to start, so nothing is sent.
                if (filePath == null || filePath.isEmpty()) {
                    return
                }

                val intent = Intent(FragmentExtensions.application(this@TaskHistoryFragment), PlaybackService::class.java)
                intent.action = "StartPlayback"
                intent.putExtra("taskId", task.id)
                intent.putExtra("RecyclerViewPosition", position)
                intent.putExtra("AbsoluteAudioPath", filePath)
                // A null uuid is sent as an empty string, and the row position goes along with the
                // task id.
                intent.putExtra("uuid", task.uuid ?: "")
                intent.putExtra("ForcePlayback", false)

                ContextCompat.startForegroundService(requireContext(), intent)
            }
        }
    }

    // Switches between the search spinner and the search buttons. The early returns make repeats
    // no-ops: true while the spinner shows does nothing, and false while it is hidden does
    // nothing, so a plain refresh leaves the buttons alone.
    private fun applySearchState(isFiltering: Boolean) {
        if (!ready()) {
            return
        }

        if (isFiltering && searchProgressBar.visibility == View.VISIBLE) {
            return
        }

        if (!isFiltering && searchProgressBar.visibility != View.VISIBLE) {
            return
        }


        when {
            isFiltering -> {
                cancelSearchButton.visibility = View.GONE
                searchProgressBar.visibility = View.VISIBLE
                searchButton.visibility = View.GONE
            }
            else -> {
                searchProgressBar.visibility = View.GONE
                // While the search field is open the cancel button comes back in place of the
                // search button.
                if (this.searchEditText.visibility == View.VISIBLE) {
                    searchButton.visibility = View.GONE
                    cancelSearchButton.visibility = View.VISIBLE
                    return
                }
                searchButton.visibility = View.VISIBLE
                cancelSearchButton.visibility = View.GONE
            }
        }
    }

    // Records TAG in the saved-state handle before leaving; returning false reports the press as
    // not consumed.
    override fun onBackPressed(): Boolean {
        updateSavedStateHandle(TAG)
        dialogHelper.navigateBack()
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to run before super.onCreate so the presenter exists for everything after
        // it. attachView comes before the view is built, which is why view callbacks check isAdded
        // or ready().
        component.inject(this)
        super.onCreate(savedInstanceState)
        taskHistoryPresenter.attachView(this)
    }

    override fun onDestroy() {
        // The safe call covers a view that is already destroyed; the presenter is stopped before
        // the fragment finishes destroying.
        searchEditText?.removeTextChangedListener(searchTextWatcher)
        taskHistoryPresenter.stop()
        super.onDestroy()
    }

    override fun onError(errorMessage: ErrorMessage, initialLoad: Boolean) {
        applySearchState(false)

        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }

        // A failure after the first load, such as a later page or a filter, is treated as a
        // finished load, so the rows already shown stay visible.
        if (!initialLoad) {
            onTasksLoaded()
            return
        }

        taskHistoryProgressBar.visibility = View.GONE
        swipeRefreshLayout.visibility = View.GONE
        warningTextView.visibility = View.VISIBLE

        // The message reads as a bold headline in the primary text colour, a blank line, then a
        // tap-to-refresh hint scaled to 0.8 in the secondary colour.
        val builder = SpannableStringBuilder()
                .bold {
                    color(ContextCompat.getColor(requireContext(), R.color.colorTextPrimary)) {
                        append(resources.getString(R.string.failed_load_task_history))
                    }
                }
                .append("\n\n")
                .color(ContextCompat.getColor(requireContext(), R.color.colorTextSecondary)) {
                    scale(0.8f) {
                        append(resources.getString(R.string.tap_to_refresh))
                    }
                }

        warningTextView.text = builder
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Same path as onBackPressed, but the toolbar up click is reported as consumed.
            android.R.id.home -> {
                updateSavedStateHandle(TAG)
                dialogHelper.navigateBack()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // Pauses the presenter and asks the service to pause, this time without the CanStopService
        // extra. The receiver is then removed, so broadcasts sent while paused are missed, and
        // onResume reloads to catch up.
        taskHistoryPresenter.pause()
        val intent = Intent(FragmentExtensions.application(this), PlaybackService::class.java)
        intent.action = "PausePlayback"
        ContextCompat.startForegroundService(requireContext(), intent)
        unregisterPlaybackReceiver()
        super.onPause()
    }

    override fun onPriorityUpdated(priority: Int) {
        // Redraws every row; the priority value itself is not used here.
        val adapter = taskHistoryRecyclerView.adapter
        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.trackScreen(requireActivity(), "Task History Fragment")

        // The receiver is registered before loading, so playback broadcasts arriving during the
        // load already update the playing id.
        registerPlaybackReceiver()
        taskHistoryPresenter.loadData()
    }

    override fun onTasksLoaded() {
        // The presenter can call back after the fragment is detached, when views and resources are
        // no longer usable.
        if (!isAdded)
        {
            return
        }

        applySearchState(false)

        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }

        val tasks = taskHistoryPresenter.tasks
        // An empty result shows the no-tasks message and clears the adapter, so stale rows cannot
        // reappear when the list is shown again.
        if (tasks.isEmpty()) {
            taskHistoryProgressBar.visibility = View.GONE
            swipeRefreshLayout.visibility = View.GONE
            warningTextView.visibility = View.VISIBLE

            val builder = SpannableStringBuilder()
                    .bold {
                        color(ContextCompat.getColor(requireContext(), R.color.colorTextPrimary)) {
                            append(resources.getString(R.string.no_tasks_found))
                        }
                    }
                    .append("\n\n")
                    .color(ContextCompat.getColor(requireContext(), R.color.colorTextSecondary)) {
                        scale(0.8f) {
                            append(resources.getString(R.string.tap_to_refresh))
                        }
                    }

            warningTextView.text = builder
            val adapter = taskHistoryRecyclerView.adapter as? TaskHistoryAdapter
            adapter?.clearTasks()
            return
        }

        warningTextView.visibility = View.GONE
        taskHistoryProgressBar.visibility = View.GONE
        swipeRefreshLayout.visibility = View.VISIBLE
        // Later loads only push the new list and the end-reached flag into the existing adapter.
        // Decoration, adapter and layout manager are built once, on the first non-empty load.
        val currentAdapter = taskHistoryRecyclerView.adapter
        if (currentAdapter != null) {
            (currentAdapter as? TaskHistoryAdapter)?.updateTasks(tasks, taskHistoryPresenter.wasEndLoaded())
            return
        }
        // Added only on that first build, so reloads do not stack dividers.
        taskHistoryRecyclerView.addItemDecoration(DividerItemDecoration(
                requireContext(),
                R.drawable.recycler_view_queue_divider,
                resources.getDimensionPixelOffset(R.dimen.task_height))
        )

        // Receives the four listeners above plus the text styles and fixed strings it needs to
        // render rows.
        val taskHistoryAdapter = TaskHistoryAdapter(
                requireContext(),
                itemClickListener,
                itemSelectListener,
                loadMoreListener,
                metadataFetcher,
                TextAppearanceSpan(requireContext(), R.style.TaskTitle),
                TextAppearanceSpan(requireContext(), R.style.TaskVidDob),
                TextAppearanceSpan(requireContext(), R.style.TaskCreatedAt),
                resources.getString(R.string.no_name),
                resources.getString(R.string.buffering_playback),
                resources.getString(R.string.unavailable_audio),
                resources.getString(R.string.today),
                true
        )
        taskHistoryAdapter.updateTasks(tasks, taskHistoryPresenter.wasEndLoaded())
        // Stable ids must be set before the adapter is attached, because RecyclerView rejects the
        // change once the adapter has observers.
        taskHistoryAdapter.setHasStableIds(true)
        taskHistoryRecyclerView.adapter = taskHistoryAdapter

        // The sticky layout manager is given the adapter; change animations are then switched off
        // so notifyItemChanged from update redraws rows in place.
        taskHistoryRecyclerView.layoutManager = StickyLayoutManager(requireContext(), taskHistoryAdapter)

        (taskHistoryRecyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Options menu, listeners and swipe refresh are wired each time a view is created; data
        // loading waits for onResume.
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        setupListeners()
        setupSwipeRefresh()
    }

    // Delayed actions and search-state changes run only while the fragment is attached and
    // visible.
    override fun ready(): Boolean = isAdded && isVisible

    // Priority update failures are ignored on this screen.
    override fun onUpdatePriorityError(errorMessage: ErrorMessage, id: Int) {}

    override fun update(task: Task) {
        (taskHistoryRecyclerView.adapter as? TaskHistoryAdapter)?.let {
            // The adapter looks up the task's row and redraws only that item.
            it.notifyItemChanged(it.findTaskPosition(task))
        }
    }

    private fun unregisterPlaybackReceiver() {
        // Must pair with the registration in onResume, and is called from onPause while the
        // context is still available.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(playbackReceiver)
    }

    private fun updateCalendarButton() {
        // Whenever a date range is active the icon is tinted with the active accent; with no range
        // the tint is removed.
        if (taskHistoryPresenter.dateRange != null) {
            // Evaluates to true only when SSC's flavor string equals "cappagh", and only then is
            // the background changed as well.
            if (arrayOf(Product.SSC).map { it.flavor }.contains("cappagh")) {
                calendarButton.setBackgroundResource(R.drawable.toolbar_selected_background)
            }

            val tintColor = ContextCompat.getColor(requireContext(), R.color.toolbarIconAccentActive)
            calendarButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            return
        }

        calendarButton.clearColorFilter()

        if (arrayOf(Product.SSC).map { it.flavor }.contains("cappagh")) {
            calendarButton.setBackgroundResource(android.R.color.transparent)
        }
    }
}
