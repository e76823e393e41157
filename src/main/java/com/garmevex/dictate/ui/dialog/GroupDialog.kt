/*
 * Shows a card dialog that loads groups through GroupPresenter and lets the user pick one.
 * onCreate injects and attaches the presenter. After the card's first layout, the listeners are
 * wired and the first request is made. The presenter then drives the screen through the GroupView
 * callbacks, and on success the non-old groups appear after a 500 ms wait. A tap either stores the
 * group and returns its id as the dialog result (passive mode) or asks the presenter to update it.
 * showLoading, onEmpty, showGroups and showWarning each leave exactly one of progress bar, swipe
 * list and warning text visible.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.task.adapter.SelectorAdapter
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.common.util.setListener
import com.garmevex.dictate.device.DeviceInfo
import com.garmevex.dictate.di.component.DaggerComponentHolder
import com.garmevex.dictate.di.module.DialogModule
import com.garmevex.dictate.di.module.DocumentTypeModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Group
import com.garmevex.dictate.rules.presenter.GroupPresenter
import com.garmevex.dictate.ui.fragment.ComponentProvider
import io.realm.Realm
import javax.inject.Inject

/**
 * Implementing GroupView lets the presenter push results into this dialog, and ready() tells it
 * whether the fragment is still added.
 */
class GroupDialog : BaseDialog(), GroupPresenter.GroupView {
    @Inject
    lateinit var groupPresenter: GroupPresenter
    /**
     * Read from the "GroupDialogPassiveMode" argument in onCreate and stays false when there are
     * no arguments.
     */
    private var passiveMode = false
    private var busy = false

    /**
     * Built on first read of value in onCreate, from the app component supplied by
     * ComponentProvider for this fragment.
     */
    private val componentLazy = lazy {
        DaggerComponentHolder.builder()
            .appComponent(ComponentProvider.componentOf(this).appComponent())
            .dialogModule(DialogModule())
            .documentTypeModule(DocumentTypeModule())
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to come before attachView, because groupPresenter is lateinit and reading
        // it uninjected throws.
        componentLazy.value.inject(this)
        super.onCreate(savedInstanceState)
        groupPresenter.attachView(this)
        arguments?.let {
            passiveMode = it.getBoolean("GroupDialogPassiveMode")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_group
    }

    override fun closeOnBackPressed(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.trackScreen(activity, "Group Dialog screen")
        val cardView = requireView().findViewById<CardView>(ViewIds.cardView)
        if (isAdded) {
            // Wire up the dialog once the card has been laid out
            val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // A global layout callback fires on every layout pass, so removing it first
                    // makes the setup and the initial request happen once only.
                    cardView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    setupClickListeners()
                    setupRefreshListener()
                    // The initial load and the warning tap pass false, while a swipe refresh
                    // passes true.
                    groupPresenter.requestIfNeeded(false)
                }
            }
            cardView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    override fun onPause() {
        groupPresenter.destroy()
        super.onPause()
    }

    private val groupClickListener = View.OnClickListener {
        // After a click on a group is accepted, busy stays true until the change fails (onError),
        // so taps meanwhile are ignored.
        if (busy) {
            return@OnClickListener
        }

        // The clicked view's tag carries the adapter position, and a missing or non-Int tag gives
        // -1, which skips the whole block.
        val position = (it.tag as? Int) ?: -1
        if (position >= 0) {
            busy = true
            val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.groupsRecyclerView)
            val selectorAdapter =
                recyclerView.adapter as? SelectorAdapter
            selectorAdapter?.selectItem(position)
            if (passiveMode) {
                // In passive mode the chosen group is only handed back as a result (its id; the
                // group is stored, where the recorder finds it)
                val group = groupPresenter.groups?.filter { !it.old }?.getOrNull(position)
                val id = group?.id
                // Nothing is stored or returned for a null or -1 id, but the card is still
                // dismissed below.
                if (id != null && id != -1) {
                    // copyToRealmOrUpdate inserts the group or overwrites the stored object with
                    // the same primary key.
                    Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(group) }
                    // The result is keyed by the companion tag, the same string resultKey()
                    // returns.
                    setResultValue(GroupDialog.tag, id)
                }

                dismissCard()
            } else {
                // The list is hidden while the presenter works, and the outcome arrives through
                // the GroupView callbacks.
                showLoading()
                // The selected position goes along with app, device and OS details.
                groupPresenter.updateGroup(
                    position,
                    "1.16.2",
                    "com.garmevex.cappagh.dictate",
                    DeviceInfo.getDeviceName(context),
                    "",
                    Build.VERSION.SDK_INT.toString()
                )
            }
        }
    }

    private fun setupClickListeners() {
        requireView().findViewById<FrameLayout>(ViewIds.container)
            .setOnClickListener { dismissCard() }
        requireView().findViewById<TextView>(ViewIds.warningTextView)
            .setOnClickListener {
                // Disabled so repeated taps don't fire repeated requests, and re-enabled by
                // onEmpty, showGroups and showWarning.
                it.isEnabled = false
                groupPresenter.requestIfNeeded(false)
            }
    }

    override fun ready(): Boolean {
        return isAdded
    }

    override fun onEmpty() {
        if (requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing =
                false
        }
        requireView().findViewById<TextView>(ViewIds.warningTextView).isEnabled = true
        requireView().findViewById<TextView>(ViewIds.warningTextView)
            .setText(R.string.no_groups_found)
        // Starting at alpha 0 lets the animation below fade the text in over 200 ms.
        requireView().findViewById<TextView>(ViewIds.warningTextView).alpha = 0f
        requireView().findViewById<TextView>(ViewIds.warningTextView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility =
            View.GONE

        ViewCompat.animate(requireView().findViewById(ViewIds.warningTextView))
            .alpha(1f)
            .setDuration(200)
            .withLayer()
            .start()
    }

    override fun onDocumentTypeSynchronized() {
        dismissCard(350)
    }

    override fun onSuccess() {
        // Rendering is deferred to loadGroupsDelayed rather than done here.
        loadGroupsDelayed()
    }

    override fun dismissCard(delay: Long) {
        // The fade runs only while the fragment is added, but closeDialog below runs either way.
        if (isAdded) {
            requireView().findViewById<FrameLayout>(ViewIds.container).isClickable = false
            // The hardware layer is used for the fade and dropped again in the end listener.
            requireView().findViewById<RecyclerView>(ViewIds.groupsRecyclerView)
                .setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Resetting alpha and clearing any running animation makes the fade always start from
            // fully visible.
            requireView().findViewById<RecyclerView>(ViewIds.groupsRecyclerView).alpha = 1f
            requireView().findViewById<RecyclerView>(ViewIds.groupsRecyclerView).clearAnimation()
            val animator = ViewCompat.animate(requireView().findViewById(ViewIds.groupsRecyclerView))
                .alpha(0f)
                .setDuration(200)
            animator.setListener {
                if (isAdded) {
                    requireView().findViewById<RecyclerView>(ViewIds.groupsRecyclerView)
                        .setLayerType(View.LAYER_TYPE_NONE, null)
                }
            }
            animator.start()
        }

        // Called right after the animation starts, not when it ends.
        navigator.closeDialog()
    }

    override fun onError(errorMessage: ErrorMessage) {
        // Clearing busy lets the user tap another group after a failed change.
        busy = false
        showError(errorMessage)
    }

    override fun onInvalidToken() {
        navigator.closeDialog()

        // The dialog is closed first, then the login screen is shown through the navigator.
        DialogHelper.DialogShower.showLogin(navigator, true, true)
    }

    override fun showLoading() {
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility =
            View.GONE
        requireView().findViewById<TextView>(ViewIds.warningTextView).visibility = View.GONE
    }

    private fun showGroups(groups: List<Group>) {
        val animator = ViewCompat.animate(requireView().findViewById(ViewIds.groupsRecyclerView))
        animator.setDuration(400)
        animator.setInterpolator(DecelerateInterpolator())
        // The end listener makes the container clickable again, undoing the block that
        // loadGroupsDelayed set.
        animator.setListener {
            if (isAdded) {
                requireView().findViewById<FrameLayout>(ViewIds.container).isClickable = true
            }
        }
        animator.start()

        val selectedPosition: Int
        // A missing key, like null arguments, reads as -1.
        val passedGroupId = arguments?.getInt("SelectedGroupId", -1) ?: -1
        // An explicit SelectedGroupId wins over the presenter's current group. Example: id 7 with
        // group ids [3, 7] selects position 1, and no match gives -1.
        if (passedGroupId == -1) {
            val groupId = groupPresenter.group?.id
            selectedPosition = groups.indexOfFirst { it.id == groupId }
        } else {
            selectedPosition = groups.indexOfFirst { it.id == passedGroupId }
        }

        // Only names go to the adapter, in the same order, so a clicked position maps back to
        // groups.
        val texts: List<String> = groups.map { it.name }
        requireView().findViewById<RecyclerView>(ViewIds.groupsRecyclerView).adapter =
            SelectorAdapter(
                texts,
                selectedPosition,
                R.drawable.selector_second_level_background,
                R.color.selectedItemRecyclerView,
                groupClickListener
            )
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.warningTextView).isEnabled = true
        requireView().findViewById<TextView>(ViewIds.warningTextView).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility =
            View.VISIBLE
        if (requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing =
                false
        }
    }

    private fun setupRefreshListener() {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
            .setOnRefreshListener { groupPresenter.requestIfNeeded(true) }
    }

    private fun showMessage(stringId: Int) {
        // With no activity attached, nothing is shown.
        activity?.let {
            val message = it.resources.getString(stringId)
            showWarning(message)
        }
    }

    private fun showError(errorMessage: ErrorMessage) {
        // These three codes all show the no-groups text instead of the error's own message.
        when (errorMessage.code) {
            600,
            601,
            602 -> showMessage(R.string.no_groups_found)
            else -> {
                // A blank message falls back to the unknown_error format filled with the code, so
                // code 42 is placed into that string's placeholder. Without an activity the format
                // is empty and the warning is blank.
                val message = if (errorMessage.message.isNotBlank()) {
                    errorMessage.message
                } else {
                    val unknownError: String =
                        activity?.resources?.getString(R.string.unknown_error) ?: ""
                    String.format(unknownError, errorMessage.code)
                }

                showWarning(message)
            }
        }
    }

    private fun showWarning(message: String) {
        // After an error the container is clickable again, so a tap outside can close the card.
        requireView().findViewById<FrameLayout>(ViewIds.container).isClickable = true
        if (requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing =
                false
        }
        requireView().findViewById<TextView>(ViewIds.warningTextView).isEnabled = true
        requireView().findViewById<TextView>(ViewIds.warningTextView).text = message
        requireView().findViewById<TextView>(ViewIds.warningTextView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility =
            View.GONE
    }

    private fun loadGroupsDelayed() {
        // Taps outside are blocked during the 500 ms wait. The showGroups animation end or
        // showWarning makes them possible again.
        requireView().findViewById<FrameLayout>(ViewIds.container).isClickable = false
        if (requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing =
                false
        }

        try {
            // The Handler posts to the current thread's looper. The isAdded check guards against
            // the dialog being gone after the delay.
            val handler = Handler()
            handler.postDelayed({
                if (isAdded) {
                    // The same old-filter as in the click listener keeps positions consistent, and
                    // a null list counts as empty.
                    val groups = groupPresenter.groups?.filter { !it.old } ?: emptyList()
                    if (groups.isNotEmpty()) {
                        showGroups(groups)
                    } else {
                        // This empty-list case uses group_not_found, a different string from the
                        // no_groups_found used by onEmpty.
                        showMessage(R.string.group_not_found)
                    }
                }
            }, 500)
        } catch (ex: Exception) {
            // Only exceptions thrown while creating or posting the handler land here, because the
            // delayed block runs later, outside this try.
            LoggerDelegate.emitter?.invoke(ex)
        }
    }

    companion object {
        /**
         * The fully qualified class name serves as the dialog tag and as the result key.
         */
        val tag: String = GroupDialog::class.java.name
        fun resultKey(): String = tag
    }
}
