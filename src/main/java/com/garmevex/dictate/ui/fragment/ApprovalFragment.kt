/*
 * Shows the approval task list in a RecyclerView inside a swipe-refresh layout, and swaps it with
 * a placeholder for loading, empty or error states. A Dagger component injects the presenter in
 * onCreate, and the fragment then attaches itself as the presenter's view. The presenter drives
 * the screen by calling back into onTasksLoaded, onTasksEmpty, showError and refreshEmptyState,
 * which read its current list through getTasks. Callbacks from the host HomeActivity and the
 * parent HomeFragment are cached in onAttach and used for tab counts, syncing, task options and
 * playback data. The adapter is built on the first load and reused on every later load.
 */
package com.garmevex.dictate.ui.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.text.style.TextAppearanceSpan
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.tproApplication
import com.garmevex.dictate.di.component.DaggerApprovalComponent
import com.garmevex.dictate.di.module.ApprovalModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.presenter.ApprovalPresenter
import com.garmevex.dictate.task.adapter.HistoryCallback
import com.garmevex.dictate.task.adapter.TaskAdapter
import com.garmevex.dictate.ui.activity.HomeActivity
import com.garmevex.dictate.ui.fragment.callback.ActivityCallback
import com.garmevex.dictate.ui.fragment.callback.ApprovalActions
import com.garmevex.dictate.ui.fragment.callback.ApprovalEvents
import com.garmevex.dictate.ui.fragment.callback.ApprovalTabsHost
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.callback.TasksInterface
import com.garmevex.dictate.ui.fragment.callback.TasksTabInterface
import com.garmevex.dictate.ui.view.custom.PlaceholderView
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.common.widget.decoration.DividerItemDecoration

class ApprovalFragment : BaseFragment(),
        ApprovalPresenter.ApprovalView,
        ApprovalTabsHost,
        ApprovalEvents,
        ApprovalActions {

    /**
     * Built lazily the first time it is used, in onCreate, on top of the application-level
     * component returned by tproApplication().
     */
    private val component by lazy {
        DaggerApprovalComponent.builder()
                .appComponent(tproApplication().appComponent())
                .approvalModule(ApprovalModule())
                .build()
    }

    @JvmField
    var presenter: ApprovalPresenter? = null

    private var tabCallback: TasksTabInterface? = null  // Tab interface of the parent HomeFragment
    private var listCallback: ActivityCallback? = null  // Bridge to activity interface with HomeActivity
    private var tasksInterface: TasksInterface? = null  // Task callbacks from HomeActivity

    override fun getLayoutResId(): Int = R.layout.fragment_list

    // MARK: Lifecycle handling

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a HomeActivity supplies these two callbacks. Under any other host they stay null
        // and the calls made through them do nothing.
        if (context is HomeActivity) {
            listCallback = context
            tasksInterface = context
        }
        // The cast is guarded by the HomeFragment check. Under another parent, tabCallback stays
        // null and tab counts are never updated.
        if (parentFragment is HomeFragment) tabCallback = parentFragment as TasksTabInterface
    }

    override fun onCreate(bundle: Bundle?) {
        // Injection has to come before attachView on the next line. Without it, presenter would be
        // null, attachView would be skipped and ready() would return false.
        component.inject(this)
        super.onCreate(bundle)
        presenter?.attachView(this)
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onDetach() {
        // Clearing these drops the references to the activity and the parent fragment once the
        // fragment leaves them.
        listCallback = null
        tabCallback = null
        super.onDetach()
    }

    override fun onPause() {
        // The presenter is paused before the fragment is and resumed after it, so its work follows
        // the fragment's visibility.
        presenter?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter?.resume()

        AnalyticsTracker.trackScreen(activity, "Approval screen")
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // The view exists from here on, so setupSwipeRefresh and updatePlaceholder can look up
        // children. Passing false shows the placeholder at once, with no delay or animation.
        super.onViewCreated(view, bundle)

        // Initialize swipe refresh layout
        setupSwipeRefresh()

        // Show the placeholder as initial state
        updatePlaceholder(false)
    }

    // MARK: ApprovalView methods

    override fun ready(): Boolean = presenter != null

    /**
     * Lets the presenter's resume be triggered outside the lifecycle callbacks.
     */
    override fun resumePresenter() {
        presenter?.resume()
    }

    /**
     * Hides the list, fills the placeholder with a generic title plus the error code, and sets the
     * tab count to 0.
     */
    override fun showError(errorMessage: ErrorMessage) {
        // Show the error in the placeholder
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility = View.GONE
        val title = resources.getString(R.string.error_happen)
        // errorMessage.code is substituted into the error_code resource through String.format.
        var code = String.format(resources.getString(R.string.error_code), errorMessage.code)
        view?.findViewById<PlaceholderView>(ViewIds.placeholderView)?.apply {
            showMessages(title, code)
        }
        tabCallback?.updateTaskCount(0)
    }

    override fun showNoUser(invalidToken: Boolean) {
        // Stops any pull-to-refresh spinner before handing the missing-user case to dialogHelper.
        hideRefreshing()
        dialogHelper.handleNoUser()
    }

    override fun updateItemProgress(taskId: Int, elapsedMillis: Long) {
        // The as? cast gives null when the adapter is not set yet or is not a TaskAdapter, so the
        // restore is skipped before the first load.
        val adapter = view?.findViewById<RecyclerView>(ViewIds.recyclerView)!!.adapter as? TaskAdapter
        adapter?.restorePlaybackState(taskId, elapsedMillis)
    }

    // Items were loaded and shown to list
    override fun onTasksLoaded() {
        // The tab count follows the presenter's current list, so three tasks show 3 in the tab.
        presenter?.getTasks()?.let { approvalList ->
            tabCallback?.updateTaskCount(approvalList.size)  // Update number in tab UI
        }

        // The activity is used as the Context for the adapter and its resources. If the fragment
        // has no activity, the list setup is skipped, but the tab count above has already been
        // updated.
        activity?.let { homeActivity ->
            // Show the list and hide the placeholder
             if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility != View.VISIBLE) {
                view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility = View.VISIBLE
                view?.findViewById<PlaceholderView>(ViewIds.placeholderView)?.hide()
             }
             hideRefreshing()
            // The recycler view setup
            view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.let { recyclerView ->
                val recyclerAdapter = recyclerView.adapter
                // An existing adapter marks a later load. Only updateTasks is called then, because
                // rebuilding would add a second divider decoration, since addItemDecoration adds
                // another decoration on each call.
                if (recyclerAdapter != null) {
                    // Recycler view already set, update its tasks
                    presenter?.getTasks()?.let { approvalList ->
                        (recyclerAdapter as? TaskAdapter)?.updateTasks(approvalList)
                    }
                } else {
                    // Recycler view not set yet, do it on the first time

                    // Configure separator
                    recyclerView.addItemDecoration(
                        DividerItemDecoration(homeActivity, R.drawable.recycler_view_queue_divider,
                                homeActivity.resources.getDimensionPixelOffset(R.dimen.task_height))
                    )

                    // Configure item texts
                    val resources = homeActivity.resources
                    // The spans and strings are resolved once here and handed to the adapter, so
                    // binding items does not look them up again.
                    val titleStyle = TextAppearanceSpan(homeActivity, R.style.TaskTitle)
                    val bodyStyle = TextAppearanceSpan(homeActivity, R.style.TaskVidDob)

                    val noName = resources.getString(R.string.no_name)
                    val tryAgainMessage = resources.getString(R.string.try_again)
                    val transcodingMessage = resources.getString(R.string.preparing_upload)
                    val bufferingMessage = resources.getString(R.string.buffering_playback)
                    val transcodedMessage = resources.getString(R.string.pending_upload)
                    val failedMesage = resources.getString(R.string.unavailable_audio)
                    val today = resources.getString(R.string.today)

                    // Initialize adapter with the presenter's tasks
                    val taskAdapter = TaskAdapter(
                        context = homeActivity, 
                        taskClickListener = itemActionHandler, 
                        approvalTaskClickListener = itemClickHandler, 
                        callback = positionProvider,
                        playPauseCallback = null,
                        titleSpan = titleStyle, 
                        numberSpan = bodyStyle,
                        emptyText = noName, 
                        tryAgainText = tryAgainMessage, 
                        processingText = transcodingMessage, 
                        bufferingText = bufferingMessage,
                        pendingText = transcodedMessage, 
                        unavailableAudioText = failedMesage, 
                        todayText = today,
                        approvalEnabled = true
                    ).apply {
                        // The adapter receives the current tasks before it is attached, so the
                        // first layout already shows them.
                        presenter?.getTasks()?.let {
                            updateTasks(it)
                        }
                        // This must run before the adapter is set on the RecyclerView, because
                        // RecyclerView rejects changes to stable ids once the adapter has
                        // observers.
                        setHasStableIds(true)  // Optimize when notifying dataset changed
                    }
                    recyclerView.adapter = taskAdapter
                    // The sticky-header layout manager is given the same adapter instance that
                    // backs the list.
                    recyclerView.layoutManager = StickyLayoutManager(context, taskAdapter)
                    // Disable change animations on items
                    (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
                }
            }
        }
    }

    /**
     * Only switches refreshing on when it is off, so repeated calls leave a running spinner alone.
     */
    override fun showRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.apply {
            // Check that is not already refreshing
            if (!isRefreshing) isRefreshing = true
        }
    }

    /**
     * The presenter can report empty while its list has items. In that case the list path runs
     * instead. If getTasks yields null, both the list and the placeholder are hidden.
     */
    override fun onTasksEmpty() {
        // Show no tasks available
        presenter?.getTasks()?.let { approvalList ->
            if (approvalList.isNotEmpty()) {
                onTasksLoaded()
            } else {
                tabCallback?.updateTaskCount(0)  // Update number in UI

                // The placeholder is only updated while the fragment is added and resumed. A
                // placeholder that already has text means this is a repeat, so the update is
                // delayed and animated.
                if (isAdded && this.isResumed) {
                    val isInitialized = view?.findViewById<PlaceholderView>(ViewIds.placeholderView)!!.hasText()
                    updatePlaceholder(isInitialized)
                }
            }
        } ?: run {
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility = View.GONE
            view?.findViewById<PlaceholderView>(ViewIds.placeholderView)?.hide()
        }
    }

    /**
     * Acts only when the list is empty and the fragment is added. It shows a loading title with a
     * randomly chosen second line.
     */
    override fun refreshEmptyState() {
        presenter?.getTasks()?.let {
            if (it.isEmpty() && isAdded) {
                // Pick one of the loading messages
                val message = if (Math.random() <= 0.5) {
                    R.string.data_loading_pun_1
                } else {
                    R.string.data_loading_pun_2
                }
                view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility = View.GONE
                val isInitialized = view?.findViewById<PlaceholderView>(ViewIds.placeholderView)!!.hasText()
                // The placeholder animates only when it already shows text, so the first
                // appearance is immediate.
                view?.findViewById<PlaceholderView>(ViewIds.placeholderView)!!.showPlaceholder(animate = isInitialized, warningTextViewResId = R.string.data_loading, startTextViewResId = message)
            }
        } ?: run {
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility = View.GONE
            view?.findViewById<PlaceholderView>(ViewIds.placeholderView)?.hide()
        }
    }

    /**
     * Only switches refreshing off when it is on. It is called after loads and in the no-user
     * case.
     */
    fun hideRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.apply {
            if (isRefreshing) isRefreshing = false
        }
    }

    // MARK: ApprovalEvents

    override fun showEmptyPlaceholder() {
        // Hides both the list and the placeholder, so neither is visible afterwards.
        if (isAdded) {
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility = View.GONE
            view?.findViewById<PlaceholderView>(ViewIds.placeholderView)?.hide()
        }
    }

    /**
     * Called from onViewCreated, after the view exists, so the lookups find the layout.
     */
    private fun setupSwipeRefresh() {
        // Set colors for the swipe refresh
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.setColorSchemeResources(
            R.color.progressBarPrimary,
            R.color.colorAccentSecondary,
            R.color.colorAccentQuaternary
        )

        // Setup swipe refresh listener
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.setOnRefreshListener {
            // A pull both reloads tasks through the activity and starts a sync that asks to
            // navigate back to approval when it finishes.
            tasksInterface?.reloadTasks()
            listCallback?.syncTasks(navigateToApprovalWhenCompleted = true)
        }
    }

    /**
     * Chooses between a loading message, shown while the activity reports a sync, and the
     * no-approval message, then hides the list and shows the placeholder.
     */
    private fun updatePlaceholder(isInitialized: Boolean) {
        val runnable = Runnable {
            if (isAdded) {
                val title: Int
                val subtitle: Int
                // Comparing with true treats a null listCallback as not syncing.
                if (listCallback?.let { it.isSyncing() } == true) {
                    title = R.string.data_loading
                    subtitle = if (Math.random() <= 0.5) R.string.data_loading_pun_1
                    else R.string.data_loading_pun_2
                } else {
                    title = R.string.no_approval_task
                    subtitle = R.string.press_the_button_to_record
                }
                view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility = View.GONE
                view?.findViewById<PlaceholderView>(ViewIds.placeholderView)
                        ?.showPlaceholder(isInitialized, title, subtitle)
            }
        }
        // A repeat update waits one second. The runnable checks isAdded again because the fragment
        // can detach during the wait.
        if (isInitialized) {
            // Show the placeholder after a short delay
            try {
                // Handler() binds to the calling thread's Looper and throws on a thread without
                // one. That exception is passed to LoggerDelegate.emitter if it is set.
                Handler().postDelayed(runnable, DateUtils.SECOND_IN_MILLIS)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        } else {
            // The first display runs synchronously, in the same call.
            runnable.run()
        }
    }

    // MARK: Handlers

    private val itemClickHandler = object: ApprovalTaskClickListener {
        // Opens the task at this position through dialogHelper. Nothing happens if the presenter
        // has no task there.
        override fun onTaskClick(position: Int, itemView: View) {
            presenter?.getTask(position)?.let { selectedTask ->
                dialogHelper.openTask(animate = true, taskId = selectedTask.id)
            }
        }
    }

    private val itemActionHandler = object: TaskClickListener {
        override fun onPlayClick(position: Int) {
            // Show options only for uploaded or transcoding tasks
            presenter?.getTask(position)?.let { selectedTask ->
                if (selectedTask.uploadStatus in arrayOf(UploadStatus.UPLOADED.value,
                            UploadStatus.TRANSCODING.value)) {
                    listCallback?.showTaskOptions(page = 0, position, selectedTask)
                }
            }
        }

        override fun onPriorityClick(index: Int, position: Int, itemView: View, button: View) {
            // A priority tap takes the same open-task path as a row tap, keyed by index rather
            // than position.
            itemClickHandler.onTaskClick(index, itemView)
        }
    }

    private val positionProvider: HistoryCallback = object: HistoryCallback {

        // Hands the adapter the activity's playback-progress fetcher. It throws
        // IllegalArgumentException when tasksInterface is null or returns no fetcher.
        override fun playbackProgressFetcher(): ((Double) -> Unit) -> Unit {
            tasksInterface?.fetchPlaybackMetadata()?.let {
                return it
            } ?: throw IllegalArgumentException("tasksInterface is null")
        }

    }

}
