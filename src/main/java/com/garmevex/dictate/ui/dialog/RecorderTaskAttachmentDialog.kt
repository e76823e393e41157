package com.garmevex.dictate.ui.dialog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.di.component.AttachmentComponent
import com.garmevex.dictate.di.component.DaggerAttachmentComponent
import com.garmevex.dictate.di.module.AttachmentModule
import com.garmevex.dictate.presentation.router.AttachmentRouter
import com.garmevex.dictate.task.adapter.AttachmentActionListener
import com.garmevex.dictate.task.adapter.AttachmentAdapter
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.presenter.RecorderTaskAttachmentsPresenter
import com.garmevex.dictate.service.taskQueueBuilder.RecorderService
import com.garmevex.dictate.ui.fragment.ComponentProvider
import com.garmevex.dictate.ui.fragment.RecorderFragment
import javax.inject.Inject

/**
 * A dialog that sets up the user interface and
 * the logic needed to display the attachments of a recorder task.
 * @see com.garmevex.dictate.rules.presenter.RecorderTaskAttachmentsPresenter
 */
class RecorderTaskAttachmentDialog : BaseDialog(),
        RecorderTaskAttachmentsPresenter.RecorderTaskAttachmentsView,
        AttachmentActionListener {

    enum class AttachmentAction {
        OPEN_FILE_MANAGER,
        SHOW_CAMERA_PHOTO_ACTIVITY
    }

    /**
     * Presenter that loads and manages the task attachments
     */
    @Inject
    lateinit var recorderTaskAttachmentsPresenter: RecorderTaskAttachmentsPresenter

    /**
     * Router of the [RecorderFragment] shown by the hosting navigation fragment
     */
    private val attachmentRouter: AttachmentRouter by lazy {
        // Both casts throw ClassCastException unless this dialog sits under a NavHostFragment
        // whose primary fragment is a RecorderFragment. Because the value is lazy, that check
        // happens on first use, not at construction.
        val hostFragment = parentFragment as NavHostFragment
        val recorderFragment = hostFragment.childFragmentManager.primaryNavigationFragment as RecorderFragment
        recorderFragment.recorderRouter
    }

    companion object {
        /**
         * The class name is the savedStateHandle key under which the chosen AttachmentAction is
         * passed to the previous destination.
         */
        val TAG = RecorderTaskAttachmentDialog::class.java.name
        fun resultKey(): String = TAG
    }

    /** A file added while the dialog is open is listed once the recorder has stored it. */
    private val recorderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("BroadcastReceiverType") == "OnTaskCreatedOrUpdated") loadAttachments()
        }
    }

    /**
     * Injects the required dependencies
     */
    private val component: AttachmentComponent by lazy {
        DaggerAttachmentComponent.builder()
                .appComponent(ComponentProvider.componentOf(this).appComponent())
                .attachmentModule(AttachmentModule())
                .build()
    }

    /**
     * Injects the dependencies and attaches this view to the presenter
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        component.inject(this)
        super.onCreate(savedInstanceState)
        recorderTaskAttachmentsPresenter.attachView(this)
    }

    /**
     * Destroys the presenter.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released only after the base class has finished its own teardown.
        recorderTaskAttachmentsPresenter.destroy()
    }

    /**
     * Re-enables the add attachment and camera buttons, which are disabled once clicked.
     */
    override fun onResume() {
        super.onResume()
        val addAttachmentButton = requireView().findViewById(ViewIds.addAttachmentButton) as Button
        addAttachmentButton.isEnabled = true
        val openCameraButton = requireView().findViewById(ViewIds.openCameraButton) as FloatingActionButton
        openCameraButton.isEnabled = true
    }

    /**
     * Sets up the attachments
     *
     * @param view a [View] object which is the view returned by
     * [.onCreateView].
     * @param savedInstanceState a [Bundle] object which contains this fragment's
     * previously saved state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbarAndButtons()
        disableSwipeRefresh()
        setupAttachmentsList()
        loadAttachments()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(recorderReceiver, IntentFilter(RecorderService.TAG))
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(recorderReceiver)
        super.onDestroyView()
    }

    /**
     * Notification indicating that all attachments were loaded.
     *
     * @param empty whether there are attachments to display or not. An empty result sets the user
     * interface to indicate that there are no attachments found.
     */
    override fun onTaskAttachmentsLoaded(empty: Boolean) {
        // An empty result also clears the list adapter, so no stale rows stay behind the warning.
        if (empty) {
            val warning = context?.resources?.getString(R.string.no_attachment_found)
            // The warning is shown only while a context is attached. Otherwise the call does
            // nothing.
            warning?.let { showWarning(warning) }
        } else {
            setupAttachmentsList()
            showAttachments()
        }
    }

    /**
     * Notification indicating that an attachment was selected; nothing is done here
     *
     * @param position the attachment's position in the list
     */
    override fun onAttachmentClick(position: Int) {}

    /**
     * Notification indicating that options are requested for the attachment
     *
     * @param position the attachment's position in the list; the options name it by its id
     */
    override fun onAttachmentOptionsClick(position: Int) {
        showAttachmentOptions(getTaskAttachment(position).id)
    }

    /**
     * Returns a [TaskAttachment] at the specified [position][index]
     *
     * @param index the attachment position
     * @return a [TaskAttachment] object
     */
    override fun getTaskAttachment(index: Int): TaskAttachment {
        return recorderTaskAttachmentsPresenter.getTaskAttachment(index)
    }

    /**
     * Returns the total number of attachments shown by this dialog
     *
     * @return the number of attachments
     */
    override fun getAttachmentCount(): Int {
        return recorderTaskAttachmentsPresenter.taskAttachmentSize()
    }

    /**
     * Indicates if this dialog can be used.
     *
     * @return `true` if this dialog is added to its activity or `false` otherwise
     */
    override fun ready(): Boolean {
        // Callbacks that arrive after the dialog is detached can check this before touching views.
        return this.isAdded
    }

    /**
     * Closes this dialog.
     *
     * @param delay not used
     */
    override fun dismissCard(delay: Long) {
        close()
    }

    /**
     * @return whether to use a transparent status bar or not
     */
    override fun usesTransparentStatus(): Boolean {
        return false
    }

    /**
     * Returns the layout associated with this fragment
     *
     * @return an resource identifier representing an XML layout
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_task_attachments
    }

    private fun setupToolbarAndButtons() {
        val toolbarTitle = requireView().findViewById(ViewIds.toolbarTitle) as TextView
        toolbarTitle.text = resources.getString(R.string.attachments)
        val toolbar = requireView().findViewById(ViewIds.toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
        toolbar.setNavigationOnClickListener { navigator.navigateBack() }
        val addAttachmentButton = requireView().findViewById(ViewIds.addAttachmentButton) as Button
        // Each button disables itself on click so repeated taps can't post the action twice.
        // onResume turns it back on. If there is no previous back stack entry, nothing is handed
        // back, but the button stays disabled until the next resume.
        addAttachmentButton.setOnClickListener { view ->
            view.isEnabled = false
            // Hands the requested action back to the previous destination
            findNavController().previousBackStackEntry?.savedStateHandle
                    ?.set(TAG, AttachmentAction.OPEN_FILE_MANAGER)
        }
        val openCameraButton = requireView().findViewById(ViewIds.openCameraButton) as FloatingActionButton
        openCameraButton.setOnClickListener { view ->
            view.isEnabled = false
            findNavController().previousBackStackEntry?.savedStateHandle
                    ?.set(TAG, AttachmentAction.SHOW_CAMERA_PHOTO_ACTIVITY)
        }
    }

    private fun loadAttachments() {
        // Without a "uuid" argument nothing is loaded, and the list keeps whatever state
        // onViewCreated gave it.
        arguments?.getString("uuid")?.let {
            recorderTaskAttachmentsPresenter.loadData(it)
        }
    }

    private fun showAttachmentOptions(id: Int) {
        val activity = activity
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.attachment_options)
            val attachment = recorderTaskAttachmentsPresenter.getTaskAttachmentForId(id)
            // An attachment that can't be found counts as not included, so the toggle offered for
            // it would include it.
            val include = attachment?.include ?: false
            val options = mutableListOf<Int>()
            // The include or exclude entry appears only when the presenter allows it, and its
            // label shows the opposite of the current state.
            if (recorderTaskAttachmentsPresenter.canTaskAttachmentBeIncluded(id)) {
                options.add(if (include) R.string.exclude else R.string.include)
            }
            options.add(R.string.delete)
            // setItems expects a CharSequence array, so the strings are typed as CharSequence
            // here.
            val items = options.map { builder.context.resources.getString(it) }.toTypedArray<CharSequence>()
            // The list is either [include or exclude, delete] or just [delete], so a tap on the
            // last index always deletes. Any other index is 0, which flips the current include
            // state.
            builder.setItems(items) { _, which ->
                // The last option is always the delete option
                if (which == items.lastIndex) {
                    recorderTaskAttachmentsPresenter.deleteTaskAttachment(id)
                } else {
                    recorderTaskAttachmentsPresenter.includeTaskAttachment(id, !include)
                }
            }
            builder.show()
        }
    }

    private fun showAttachments() {
        val swipeRefreshView = requireView().findViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout
        // Stops any refresh spinner before the list is shown.
        swipeRefreshView.isRefreshing = false
        val attachmentsList = requireView().findViewById(ViewIds.swipeRefreshLayout) as ViewGroup
        attachmentsList.visibility = View.VISIBLE
        val progressBar = requireView().findViewById(ViewIds.progressBar) as ProgressBar
        progressBar.visibility = View.GONE
        val warning = requireView().findViewById(ViewIds.warningTextView) as TextView
        warning.visibility = View.GONE
    }

    private fun showWarning(warning: String) {
        val swipeRefreshView = requireView().findViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshView.isRefreshing = false
        val attachmentsList = requireView().findViewById(ViewIds.swipeRefreshLayout) as ViewGroup
        attachmentsList.visibility = View.GONE
        val progressBar = requireView().findViewById(ViewIds.progressBar) as ProgressBar
        progressBar.visibility = View.GONE
        val warningText = requireView().findViewById(ViewIds.warningTextView) as TextView
        warningText.visibility = View.VISIBLE
        warningText.text = warning
        val attachments = requireView().findViewById(ViewIds.attachmentsRecyclerView) as RecyclerView
        attachments.adapter = null
    }

    /**
     * Each call installs a new adapter, so a reload rebuilds the rows from the presenter's current
     * count.
     */
    private fun setupAttachmentsList() {
        val attachments = requireView().findViewById(ViewIds.attachmentsRecyclerView) as RecyclerView
        attachments.adapter?.notifyDataSetChanged()
        // Without a context the existing adapter is kept and only told to refresh.
        context?.let {
            attachments.setHasFixedSize(true)
            val attachmentAdapter = AttachmentAdapter(it, this, true)
            attachments.adapter = attachmentAdapter
        }
    }

    private fun disableSwipeRefresh() {
        // The layout provides no refresh action, so the pull gesture is turned off.
        val swipeRefreshView = requireView().findViewById(ViewIds.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshView.isEnabled = false
    }
}
