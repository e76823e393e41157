/*
 * Shows the task queue in a swipe-to-refresh list and switches between that list, a loading
 * placeholder, an empty-state placeholder and an error message as the injected QueuePresenter
 * reports back through the QueueView callbacks. The presenter is injected and attached in
 * onCreate, then resumed, paused and destroyed in step with the fragment lifecycle. A HomeActivity
 * host supplies refresh, sync state, playback control and task notices, and a HomeFragment parent
 * has its tabs locked during hold gestures. Views are found through an id cache that is cleared in
 * onDestroyView. Tapping an uploaded or transcoding task opens a dialog anchored near its title,
 * and any other task is opened through the adapter callback.
 */
package com.garmevex.dictate.ui.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.tproApplication
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.task.adapter.HistoryCallback
import com.garmevex.dictate.task.adapter.TaskAdapter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.DelayedRunnable
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.common.widget.decoration.DividerItemDecoration
import com.garmevex.dictate.di.component.DaggerQueueComponent
import com.garmevex.dictate.di.module.QueueModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.presenter.QueuePresenter
import com.garmevex.dictate.ui.activity.HomeActivity
import com.garmevex.dictate.ui.dialog.QueueTaskDialog
import com.garmevex.dictate.ui.fragment.callback.ActivityCallback
import com.garmevex.dictate.ui.fragment.callback.ApprovalActions
import com.garmevex.dictate.ui.fragment.callback.ApprovalEvents
import com.garmevex.dictate.ui.fragment.callback.ApprovalTabsHost
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.callback.TasksInterface
import com.garmevex.dictate.ui.fragment.callback.TasksTabInterface
import com.garmevex.dictate.ui.view.custom.PlayPauseCallback
import com.garmevex.dictate.ui.view.custom.PlaceholderView
import kotlin.KotlinNullPointerException

class QueueFragment : BaseFragment(),
    QueuePresenter.QueueView,
    ApprovalTabsHost,
    ApprovalEvents,
    ApprovalActions,
    PlayPauseCallback {
    /* ======================= Dependencies ======================= */

    private val component by lazy {
        // Built once, on first access from onCreate, so injection can run before super.onCreate
        // and before the presenter is attached.
        DaggerQueueComponent.builder()
            .appComponent(tproApplication().appComponent())
            .queueModule(QueueModule())
            .build()
    }

    @JvmField
    var presenter: QueuePresenter? = null

    /* ======================= State ======================= */

    private val location = IntArray(2)

    /**
     * Set only when the host activity is a HomeActivity; otherwise every call through it is
     * skipped.
     */
    private var activityCallback: ActivityCallback? = null
    /**
     * Set in onCreate only when the parent fragment is a HomeFragment.
     */
    private var tabsCallback: TasksTabInterface? = null
    private var tasksInterface: TasksInterface? = null

    // Views looked up by id, kept until the view is destroyed
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Handed to the adapter and also used directly to open tasks that are neither uploaded nor
     * transcoding.
     */
    private val adapterCallback = AdapterCallback(this)
    private val itemClickHandler = ItemClickHandler()
    /**
     * Reads tasksInterface at call time, so it throws IllegalArgumentException if the fragment is
     * not attached to a HomeActivity when the adapter asks for the fetcher.
     */
    private val taskActionListener: HistoryCallback =
        object : HistoryCallback {
            override fun playbackProgressFetcher(): (onFinished: (Double) -> Unit) -> Unit =
                tasksInterface?.fetchPlaybackMetadata() ?: throw IllegalArgumentException("tasksInterface is null")
        }
    /* =====================================================================
     * Lifecycle
     * ===================================================================== */

    override fun getLayoutResId(): Int = R.layout.fragment_list

    /**
     * True only once the fragment is added and injection has supplied a presenter.
     */
    override fun ready(): Boolean {
        return isAdded && presenter != null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The same HomeActivity serves as both the activity callback and the tasks interface.
        if (context is HomeActivity) {
            activityCallback = context
            tasksInterface = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come before super.onCreate so the presenter exists before anything in
        // onCreate uses it.
        component.inject(this)
        super.onCreate(savedInstanceState)

        val parent = parentFragment
        if (parent is HomeFragment) {
            tabsCallback = parent
        }

        // Attached after the parent lookup, so tab locking is available as soon as the presenter
        // can call back.
        presenter?.attachView(this)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupSwipeRefresh()
    }

    /**
     * A pull gesture stops any playing audio before asking the activity for a forced refresh.
     */
    private fun setupSwipeRefresh() {
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
            ?.setColorSchemeResources(
                R.color.progressBarPrimary,
                R.color.colorAccentSecondary,
                R.color.colorAccentQuaternary
            )
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
            ?.setOnRefreshListener {
                tasksInterface?.stopPlayback()
                activityCallback?.refresh(true)
            }
    }

    override fun startRefreshing() {
        tasksInterface?.stopPlayback()
        // A missing view gives null, which is not equal to false, so the non-null cast below runs
        // only when the layout exists and is not already spinning.
        if ((findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)?.isRefreshing == false) {
            (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout)
                .setRefreshing(true)
        }
    }

    override fun resumeTasks() {
        presenter?.resume()
    }

    /**
     * Same guard as startRefreshing: the spinner is turned off only if the view exists and is
     * spinning.
     */
    fun stopRefreshing() {
        if ((findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)?.isRefreshing == true) {
            (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout)
                .setRefreshing(false)
        }
    }

    /**
     * Tabs stay locked from onHoldStart until onHoldEnd.
     */
    override fun onHoldEnd() {
        tabsCallback?.setTabsLocked(false)
    }

    override fun onHoldStart() {
        tabsCallback?.setTabsLocked(true)
    }

    override fun onSeek(distancePercent: Float) {
        activityCallback?.updateProgress(distancePercent)
    }

    /**
     * Skipped while detached, when the cached lookups would find no view.
     */
    override fun hideTaskList() {
        if (isAdded) {
            (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
                ?.visibility = View.GONE
            (findCachedViewById(ViewIds.placeholderView) as PlaceholderView?)
                ?.hide()
        }
    }

    /**
     * A null task list hides both views, an empty list shows the loading placeholder, and a
     * non-empty list leaves the screen unchanged.
     */
    override fun showLoadingPlaceholder() {
        val tasks = presenter?.tasks

        if (tasks == null) {
            (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
                ?.visibility = View.GONE
            (findCachedViewById(ViewIds.placeholderView) as PlaceholderView?)
                ?.hide()
            return
        }

        if (tasks.isEmpty()) {
            // Math.random() returns a value in [0, 1), so each pun string is picked about half the
            // time.
            val punRes =
                if (Math.random() <= 0.5) R.string.data_loading_pun_1 else R.string.data_loading_pun_2
            if (isAdded) {
                (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
                    ?.visibility = View.GONE
                // The placeholder's current text state is passed on to showPlaceholder unchanged;
                // this cast assumes the placeholder exists.
                val showingText = (findCachedViewById(ViewIds.placeholderView) as PlaceholderView).hasText()
                (findCachedViewById(ViewIds.placeholderView) as PlaceholderView?)
                    ?.showPlaceholder(
                        showingText,
                        R.string.data_loading,
                        punRes
                    )
            }
        }
    }

    /**
     * Pauses the presenter and stops playback before the superclass pause.
     */
    override fun onPause() {
        presenter?.pause()
        tasksInterface?.stopPlayback()
        super.onPause()
    }

    /**
     * The presenter's list is checked again, so a list that is no longer empty is shown through
     * onTasksLoaded instead of the empty state.
     */
    override fun onTasksEmpty() {
        val tasks = presenter?.tasks

        if (tasks == null) {
            (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
                ?.visibility = View.GONE
            (findCachedViewById(ViewIds.placeholderView) as PlaceholderView?)
                ?.hide()
            return
        }

        if (!tasks.isEmpty()) {
            onTasksLoaded()
            return
        }

        if (!isAdded) return

        val placeholderView = findCachedViewById(ViewIds.placeholderView) as PlaceholderView?

        if (placeholderView == null) return

        val showingText = placeholderView.hasText()
        val updater =
            EmptyStateUpdater(
                showingText,
                this
            )

        // With text already showing, the update is posted 1000 ms later on the current thread's
        // Looper; a failure to post is logged and the update is dropped.
        if (showingText) {
            try {
                Handler().postDelayed(DelayedRunnable(updater), 1000)
            } catch (ex: Exception) {
                LoggerDelegate.emitter?.invoke(ex)
            }
            return
        }

        // With no text showing, the empty state is applied at once.
        updater.invoke()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the presenter on every resume, not only the first, and records a screen view.
        presenter?.resume()
        AnalyticsTracker.trackScreen(activity, "Queue screen")
    }

    override fun onError(errorMessage: ErrorMessage) {
        // Needs a live view, because the casts below are non-null and the error code is formatted
        // into the error_code string.
        if (!isAdded || view == null) return
        (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout)
            .visibility = View.GONE
        (findCachedViewById(ViewIds.placeholderView) as PlaceholderView)
            .showMessages(
                resources.getString(R.string.error_happen),
                resources.getString(R.string.error_code)
                    .format(errorMessage.code)
            )
    }

    /**
     * The first call builds and installs the adapter; later calls only push the current task list
     * into the existing adapter.
     */
    override fun onTasksLoaded() {
        if (!isAdded || view == null) return
        val activity = activity ?: return

        // The list is made visible and the placeholder hidden only when the list was not visible
        // already.
        if ((findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
                ?.visibility != View.VISIBLE
        ) {
            (findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
                ?.visibility = View.VISIBLE
            (findCachedViewById(ViewIds.placeholderView) as PlaceholderView?)
                ?.hide()
        }

        stopRefreshing()
        val adapter = (findCachedViewById(ViewIds.recyclerView) as RecyclerView).adapter

        // An existing adapter is reused, so decorations and the layout manager are added only
        // once.
        if (adapter != null) {
            val tasksItems = presenter?.tasks
            if (tasksItems != null) {
                (adapter as? TaskAdapter)?.updateTasks(tasksItems)
            }
            return
        }

        (findCachedViewById(ViewIds.recyclerView) as RecyclerView)
            .addItemDecoration(
                DividerItemDecoration(
                    activity,
                    R.drawable.recycler_view_queue_divider,
                    activity.resources.getDimensionPixelOffset(R.dimen.task_height)
                )
            )

        // Styles and strings are resolved once here and handed to the adapter rather than looked
        // up per row.
        val resources = activity.resources
        val titleSpan = TextAppearanceSpan(context, R.style.TaskTitle)
        val vidSpan = TextAppearanceSpan(context, R.style.TaskVidDob)
        val noName = resources.getString(R.string.no_name)
        val tryAgain = resources.getString(R.string.try_again)
        val preparingUpload = resources.getString(R.string.preparing_upload)
        val bufferingPlayback = resources.getString(R.string.buffering_playback)
        val pendingUpload = resources.getString(R.string.pending_upload)
        val unavailableAudio = resources.getString(R.string.unavailable_audio)
        val todayText = resources.getString(R.string.today)

        val taskAdapter =
            TaskAdapter(
                activity,
                adapterCallback,
                itemClickHandler,
                taskActionListener,
                this,
                titleSpan,
                vidSpan,
                noName,
                tryAgain,
                preparingUpload,
                bufferingPlayback,
                pendingUpload,
                unavailableAudio,
                todayText
            )

        // The adapter is filled before it is attached, so the first layout already has rows.
        val taskItems = presenter?.tasks
        if (taskItems != null) {
            taskAdapter.updateTasks(taskItems)
        }

        // Stable ids must be set before the adapter is attached, since RecyclerView rejects this
        // change once it observes the adapter. The sticky layout manager takes the adapter as its
        // header source, and turning off change animations redraws changed rows in place without a
        // cross-fade.
        taskAdapter.setHasStableIds(true)
        (findCachedViewById(ViewIds.recyclerView) as RecyclerView).adapter = taskAdapter
        (findCachedViewById(ViewIds.recyclerView) as RecyclerView).layoutManager =
            StickyLayoutManager(
                context,
                taskAdapter
            )
        ((findCachedViewById(ViewIds.recyclerView) as RecyclerView).itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false
    }

    /**
     * Success and failure both redraw the whole list, so each row again shows the presenter's
     * current priorities.
     */
    override fun onUpdatePriorityError(
        errorMessage: ErrorMessage,
        position: Int
    ) {
        (findCachedViewById(ViewIds.recyclerView) as RecyclerView).adapter?.notifyDataSetChanged()
    }

    override fun onPriorityUpdated(position: Int) {
        (findCachedViewById(ViewIds.recyclerView) as RecyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * The flag selects the success or error notice; nothing is shown if the host is not a
     * HomeActivity.
     */
    override fun onTaskDiscarded(isDbDiscarded: Boolean) {
        if (isDbDiscarded) {
            (activity as? HomeActivity)?.showTaskDiscarded()
        } else {
            (activity as? HomeActivity)?.showDiscardingError()
        }
    }

    /**
     * A rejected task gets the same notice as a discarded one.
     */
    override fun onTaskRejected() {
        (activity as? HomeActivity)?.showTaskDiscarded()
    }

    override fun onTaskReset(
        uuid: String,
        textId: Int
    ) {
        (activity as? HomeActivity)?.showTaskReset(
            uuid,
            textId
        )
    }

    override fun onTaskNotReset() {
        (activity as? HomeActivity)?.showTaskNotReset()
    }

    /**
     * Logged only if the LoggerDelegate emitter has been set.
     */
    override fun notifyException(ex: Exception) {
        LoggerDelegate.emitter?.invoke(ex)
    }

    override fun notifyInvalidToken() {
        // The spinner is stopped first so it does not keep running behind the token dialog.
        stopRefreshing()
        dialogHelper.handleInvalidToken()
    }

    /**
     * Throws when no activity callback is set, for example if the host is not a HomeActivity.
     */
    override fun tasksMixing(): List<String> =
        activityCallback?.tasksMixing() ?: throw KotlinNullPointerException("tasksInterface is null")

    override fun updateTaskProgress(
        position: Int,
        currentPosition: Long
    ) {
        ((findCachedViewById(ViewIds.recyclerView) as RecyclerView).adapter as? TaskAdapter)
            ?.restorePlaybackState(position, currentPosition)
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    /**
     * The cached views belong to the destroyed hierarchy, so the cache is emptied so that a
     * recreated view is looked up again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }

    /**
     * The map is created lazily. A miss is looked up from the root view and stored, and a stored
     * null counts as a miss again. Without a root view the result is null and nothing is cached.
     */
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    /**
     * Function object that applies the empty-state placeholder; it can run after a delay, so it
     * re-checks the fragment when invoked.
     */
    private class EmptyStateUpdater(
        private val showingText: Boolean,
        private val fragment: QueueFragment
    ) : (() -> Unit) {
        override fun invoke() {
            // A delayed run may arrive after the fragment is paused or removed, so it does nothing
            // unless the fragment is still added and resumed.
            if (!(fragment.isAdded && fragment.isResumed)) return

            // During a sync the loading title is shown with a random pun, otherwise the
            // no-recent-records prompt to start recording.
            val (warningRes, startRes) =
                if (fragment.activityCallback?.isSyncing() == true) {
                    val pick =
                        if (Math.random() <= 0.5) {
                            R.string.data_loading_pun_1
                        } else {
                            R.string.data_loading_pun_2
                        }
                    R.string.data_loading to pick
                } else {
                    R.string.no_recent_records to
                            R.string.press_the_button_to_record
                }

            (fragment.findCachedViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout?)
                ?.visibility = View.GONE
            (fragment.findCachedViewById(ViewIds.placeholderView) as PlaceholderView?)
                ?.showPlaceholder(
                    showingText,
                    warningRes,
                    startRes
                )
        }
    }

    /* =====================================================================
     * Item click handling
     * ===================================================================== */

    private inner class ItemClickHandler : ApprovalTaskClickListener {
        override fun onTaskClick(
            position: Int,
            itemView: View
        ) {
            // A position with no task in the presenter is ignored.
            val task = presenter?.getTask(position) ?: return
            val uploadStatus = task.uploadStatus

            // The task's raw status is compared with the enum values, so only uploaded or
            // transcoding tasks get the dialog path.
            if (uploadStatus == UploadStatus.UPLOADED.value ||
                uploadStatus == UploadStatus.TRANSCODING.value
            ) {
                // If neither the task menu flag nor the task dialog flag is on, tapping these
                // tasks does nothing.
                if (!FeatureFlags.isTaskMenuEnabled() && !FeatureFlags.isTaskDialogEnabled()) return
                // requireViewById throws if the row has no titleNumber view.
                val titleView: TextView = itemView.requireViewById(R.id.titleNumber)
                // Screen coordinates are written into the shared location array, which this click
                // reads right away.
                titleView.getLocationOnScreen(location)
                // Any dialog already open under the same tag is dismissed first, so at most one
                // such dialog is showing.
                DialogHelper.dismissDialog(
                    this@QueueFragment,
                    QueueTaskDialog.dialogTag()
                )
                // The dialog sits at the title's left edge, shifted down by height / 2.5 truncated
                // to an int; a 100 px title at y 300 gives y 340.
                dialogHelper.showQueueTaskDialog(
                    location[0],
                    location[1] +
                            (titleView.height / 2.5f).toInt(),
                    task,
                    this@QueueFragment,
                    TaskDialogCallback(
                        task,
                        this,
                        itemView,
                        position
                    )
                )
            } else {
                // Tasks in any other upload state open through the adapter callback.
                adapterCallback.openTask(position)
            }
        }
    }
}
