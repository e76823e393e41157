/*
 * Shows one task's attachments in a list and lets the user add, open, download, include or
 * exclude, and delete them. The task id comes from the fragment arguments, and the presenter loads
 * the list for it. The view callbacks then switch the screen between a loading, a content and a
 * warning state, and the list adapter reads its rows from the presenter's list through this
 * fragment. A new file, whether from the chooser or the camera, goes through a size check, then a
 * type check and an optional include prompt, and then to the upload service. Upload progress comes
 * back by local broadcast while the fragment is resumed. Tapping a row downloads the file behind a
 * progress dialog and then opens it if it is an image or a PDF.
 */
package com.garmevex.dictate.ui.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.tproApplication
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.navigation.TaskAttachmentsRouter
import com.garmevex.dictate.task.adapter.AttachmentActionListener
import com.garmevex.dictate.task.adapter.AttachmentAdapter
import com.garmevex.dictate.util.FileDirectories
import com.garmevex.dictate.di.component.AttachmentsComponent
import com.garmevex.dictate.di.component.DaggerAttachmentsComponent
import com.garmevex.dictate.di.module.AttachmentsModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.helper.TaskAttachmentChange
import com.garmevex.dictate.rules.presenter.TaskAttachmentsPresenter
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import com.garmevex.dictate.ui.dialog.CameraPhotoDialog
import java.io.File
import javax.inject.Inject

class TaskAttachmentsFragment : BaseDictateFragment(), AttachmentActionListener, TaskAttachmentsPresenter.TaskAttachmentsView {

    /**
     * Built on first access, which is the inject call at the start of onCreate, and kept for the
     * fragment's lifetime.
     */
    private val component: AttachmentsComponent by lazy {
        DaggerAttachmentsComponent.builder()
                .applicationComponent(tproApplication().component)
                .attachmentsModule(AttachmentsModule())
                .build()
    }

    /**
     * Injected in onCreate before anything else uses it, since reading a lateinit property earlier
     * throws.
     */
    @Inject
    lateinit var taskAttachmentsPresenter: TaskAttachmentsPresenter

    @Inject
    lateinit var taskAttachmentsRouter: TaskAttachmentsRouter

    /**
     * The download dialog and the two views found inside it; showDownloadDialog sets all three and
     * dismissDownloadDialog clears all three together.
     */
    private var progressDialog: AlertDialog? = null
    private var progressBar: ProgressBar? = null
    private var percentageTextView: TextView? = null

    /**
     * Together with getTaskAttachment this answers the adapter, which is given this fragment as
     * its AttachmentActionListener in setupRecyclerView.
     */
    override fun getAttachmentCount(): Int {
        return taskAttachmentsPresenter.taskAttachments.size
    }

    override fun getTaskAttachment(position: Int): TaskAttachment? {
        // getOrNull gives null for a position outside the list instead of throwing.
        return taskAttachmentsPresenter.taskAttachments.getOrNull(position)
    }

    override fun onAttachmentOptionsClick(position: Int) {
        // A null from the presenter means nothing is shown for that row.
        val attachment = taskAttachmentsPresenter.getTaskAttachment(position)
        attachment?.let { showAttachmentOptions(it) }
    }

    override fun onAttachmentClick(position: Int) {
        context?.let {
            // The download result comes back through the onDownloadTaskAttachment callbacks below;
            // nothing starts without a context.
            taskAttachmentsPresenter.download(File(FileDirectories.getDownloadDirectory(it)), position)
        }
    }

    override fun ready(): Boolean {
        // Reports whether the fragment is added to its activity.
        return isAdded
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_task_attachments
    }

    override fun notifyInvalidToken() {

    }

    /**
     * Registered in onResume and unregistered in onPause, so upload broadcasts arriving while the
     * fragment is paused are not seen here.
     */
    private val uploadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter already matches this action; the check also drops a null intent.
            if (intent?.action == TaskAttachmentUploadService.Starter.className) {
                val broadcastReceiverType = intent.getStringExtra("BroadcastReceiverType")
                // Both the started and the uploaded type pass the attachment in the intent to the
                // presenter the same way; any other type is ignored.
                broadcastReceiverType?.let { it ->
                    when (it) {
                        "TaskAttachmentUploadStarted" -> {
                            val data: TaskAttachment? = intent.getParcelableExtra(TaskAttachment.TAG)
                            data?.let {
                                taskAttachmentsPresenter.updateTaskAttachment(it)
                            }
                        }
                        "TaskAttachmentUploaded" -> {
                            val data: TaskAttachment? = intent.getParcelableExtra(TaskAttachment.TAG)
                            data?.let {
                                taskAttachmentsPresenter.updateTaskAttachment(it)
                            }
                        }
                    }
                }

            }
        }
    }

    private fun handlePdfAttachment(attachment: TaskAttachment) {
        // The PDF viewer reads its file relative to the cache folder.
        val file = File(FileDirectories.getDownloadDirectory(requireContext()), "${attachment.id}.${attachment.format}")
        // For example, id 12 with format pdf names the file 12.pdf in the download directory; a
        // null original name is sent as an empty string.
        findNavController().navigate(R.id.pdfViewerFragment, bundleOf("PDFFilePath" to file.relativeTo(requireContext().cacheDir).path, "PDFFilename" to (attachment.originalFileName ?: "")))
    }

    private fun setupRecyclerView() {
        // The old adapter, if any, is notified first and then replaced by a new AttachmentAdapter.
        requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).adapter?.notifyDataSetChanged()
        context?.let {
            requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).adapter = AttachmentAdapter(it, this, false)
        }
    }

    private fun setupSwipeRefresh() {
        // The refresh listener reloads without showing the loading state, because the list already
        // has an adapter; showContentState or showWarningState later stops the spinner.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.setColorSchemeResources(R.color.progressBarPrimary, R.color.colorAccentSecondary, R.color.colorAccentQuaternary)
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.setOnRefreshListener {
            if (isAdded) {
                loadAttachments()
            }
        }
    }

    private fun setupViews() {
        requireView().findViewById<TextView>(ViewIds.toolbarTitle).text = resources.getString(R.string.attachments)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            goBack()
        }
        requireView().findViewById<Button>(ViewIds.addAttachmentButton).setOnClickListener {
            // The button stays disabled until onResume enables it again, so repeated taps cannot
            // open the chooser twice.
            it.isEnabled = false
            try {
                // The no-argument Handler posts on the current thread's looper, the main thread
                // here; the isAdded check skips the chooser if the fragment left in the meantime.
                Handler().postDelayed({
                    if (isAdded) {
                        openFileChooser()
                    }
                }, 250)
            } catch (exception: Exception) {
                LoggerDelegate.emitter?.invoke(exception)
            }
        }
        requireView().findViewById<FloatingActionButton>(ViewIds.openCameraButton).setOnClickListener {
            // Disabled the same way as the add button and enabled again in onResume.
            it.isEnabled = false
            try {
                Handler().postDelayed({
                    if (isAdded) {
                        openCamera()
                    }
                }, 250)
            } catch (exception: Exception) {
                LoggerDelegate.emitter?.invoke(exception)
            }
        }
        // The warning text doubles as a retry button: it switches to the loading state at once and
        // reloads 500 ms later.
        requireView().findViewById<TextView>(ViewIds.warningTextView).setOnClickListener {
            showLoadingState()
            try {
                Handler().postDelayed({
                    if (isAdded) {
                        loadAttachments()
                    }
                }, 500)
            } catch (exception: Exception) {
                LoggerDelegate.emitter?.invoke(exception)
            }
        }
    }

    /**
     * Only called with the upload limit, in showFileSizeError; the result uses the default
     * locale's number format.
     */
    private fun formatFileSize(size: Long): String {
        return when {
            // Any negative size, Long.MIN_VALUE included, gives N/A.
            size == Long.MIN_VALUE || size < 0 -> "N/A"
            // For example, 512 gives "512 B".
            size < 1024L -> "$size B"
            // Each branch compares against the same constant shifted right by ten fewer bits than
            // the one before, so each unit covers a range 1024 times larger; in this branch 2048
            // reads "2.0 KiB".
            size <= 0xfffccccccccccccL shr 40 -> String.format("%.1f KiB", size.toDouble() / (0x1 shl 10))
            size <= 0xfffccccccccccccL shr 30 -> String.format("%.1f MiB", size.toDouble() / (0x1 shl 20))
            size <= 0xfffccccccccccccL shr 20 -> String.format("%.1f GiB", size.toDouble() / (0x1 shl 30))
            size <= 0xfffccccccccccccL shr 10 -> String.format("%.1f TiB", size.toDouble() / (0x1 shl 40))
            size <= 0xfffccccccccccccL -> String.format("%.1f PiB", (size shr 10).toDouble() / (0x1 shl 40))
            else -> String.format("%.1f EiB", (size shr 20).toDouble() / (0x1 shl 40))
        }
    }

    private fun openAttachment(taskAttachment: TaskAttachment) {
        // Images are opened through the router, which was attached to this fragment in onCreate.
        taskAttachmentsRouter.openImageAttachment(taskAttachment)
    }

    private fun handleDownloadedAttachment(taskAttachment: TaskAttachment) {
        // jpg, png and jpeg open in the image viewer and PDF in the PDF viewer after download; every
        // other format is left as it is.
        when (taskAttachment.format) {
            "pdf" -> handlePdfAttachment(taskAttachment)
            "jpg", "png", "jpeg" -> openAttachment(taskAttachment)
            else -> {
            }
        }
    }

    override fun onDownloadTaskAttachmentStarted() {
        // The dialog is created once and reused until it is dismissed.
        showDownloadDialog()
    }

    override fun onDownloadTaskAttachmentProgress(progress: Int) {
        // A progress call that arrives before the started call still gets a dialog, because
        // showDownloadDialog returns early only when one already exists.
        showDownloadDialog()
        updateDownloadProgress(progress)
    }

    override fun onDownloadTaskAttachmentCompleted(taskAttachment: TaskAttachment) {
        // The dialog is closed before the viewer opens.
        dismissDownloadDialog()
        handleDownloadedAttachment(taskAttachment)
    }

    override fun onDownloadTaskAttachmentError(errorMessage: ErrorMessage) {
        dismissDownloadDialog()
        try {
            // The error dialog is posted 500 ms after the progress dialog is dismissed, and the
            // runnable checks that the fragment is still added.
            Handler().postDelayed(DownloadErrorRunnable(this, errorMessage), 500)
        } catch (exception: Exception) {
            LoggerDelegate.emitter?.invoke(exception)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Keeps the download dialog from staying open after the fragment is gone; the fields are
        // cleared too.
        dismissDownloadDialog()
    }

    private fun registerUploadReceiver() {
        activity?.let { activity ->
            val localBroadcastManager = LocalBroadcastManager.getInstance(activity)
            // The filter action is the service class name, which is the action the receiver
            // checks.
            localBroadcastManager.registerReceiver(uploadReceiver, IntentFilter(TaskAttachmentUploadService.Starter.className))
        }
    }

    private fun unregisterUploadReceiver() {
        activity?.let {
            val localBroadcastManager = LocalBroadcastManager.getInstance(it)
            localBroadcastManager.unregisterReceiver(uploadReceiver)
        }
    }

    private fun goBack() {
        if (isAdded) {
            // dialogHelper is used only while the fragment is added.
            dialogHelper.navigateBack()
        }
    }

    private fun loadAttachments() {
        arguments?.let {
            // getInt returns 0 when the key is missing; only -1 stops the load.
            val taskId = it.getInt("taskId")
            if (taskId == -1) return@let
            // A null adapter means a first load or a load after the warning state, so the
            // full-screen spinner is shown; a swipe refresh keeps the list on screen.
            if (requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).adapter == null) {
                showLoadingState()
            }
            taskAttachmentsPresenter.loadData(taskId)
        }
    }

    private fun showLoadingState() {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility = View.GONE
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.warningTextView).visibility = View.GONE
        // Dropping the adapter makes later updates build a new one: see
        // onTaskAttachmentInsertedOrUpdated and loadAttachments.
        requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).adapter = null
    }

    private fun showContentState() {
        // Uses view?. so a callback after the view is gone does nothing here.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.isRefreshing = false
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility = View.VISIBLE
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
        view?.findViewById<TextView>(ViewIds.warningTextView)?.visibility = View.GONE
    }

    private fun showWarningState(message: String) {
        // Unlike the content state, this uses requireView and throws if no view exists.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility = View.GONE
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.warningTextView).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).adapter = null
        // The message is bold in the primary text colour, followed by a blank line and the
        // tap-to-refresh hint at 0.8 size in the secondary colour.
        val builder = SpannableStringBuilder()

        var span: StyleSpan
        var foregroundColorSpan: ForegroundColorSpan

        span = StyleSpan(Typeface.BOLD)
        var start = builder.length
        foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorTextPrimary))
        builder.append(message)
        builder.setSpan(foregroundColorSpan, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(span, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        builder.append("\n\n")
        start = builder.length
        foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorTextSecondary))
        val sizeSpan: RelativeSizeSpan = RelativeSizeSpan(0.8f)
        builder.append(resources.getString(R.string.tap_to_refresh))
        builder.setSpan(sizeSpan, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(foregroundColorSpan, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        requireView().findViewById<TextView>(ViewIds.warningTextView).text = builder
    }

    override fun onTaskAttachmentsLoaded(paginationError: Boolean) {
        // When the flag is true the no-attachments warning is shown instead of the list.
        if (paginationError) {
            context?.let { showWarningState(it.resources.getString(R.string.no_attachment_found)) }
            return
        }
        setupRecyclerView()
        showContentState()
    }

    override fun onError(errorMessage: ErrorMessage, paginationError: Boolean) {
        // The pagination flag is not used; any load error shows the same warning.
        context?.let { showWarningState(it.resources.getString(R.string.failed_load_attachments)) }
    }

    private fun handleSelectedUri(uri: Uri) {
        // The stream is opened only to check the file can be read, and is closed before any dialog
        // is shown; the size is the file's, as its provider tells it, or else the bytes the stream
        // gives, counted up to the limit (a file Uri such as a camera photo, or a piped stream).
        // If it cannot be opened, the size checks are skipped and the type check still runs.
        val stream = try {
            // A failure to open is treated like a stream that could not be opened: the size checks
            // are skipped.
            context?.contentResolver?.openInputStream(uri)
        } catch (exception: Exception) {
            null
        }
        if (stream != null) {
            // 15 MiB limit
            val limit = 15728640L
            // The provider's size is used only when the first row has a non-null value; otherwise
            // the sequence adds each read's count to a running total, starting at 0, and stops at
            // end of stream or once the total reaches the limit. With 8192-byte reads, 1920 full
            // reads reach exactly 15728640, so a longer stream is counted as the limit and
            // refused.
            val available = context?.contentResolver?.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
                ?: ByteArray(8192).let { buffer ->
                    generateSequence(0L) { read -> if (read < limit) stream.read(buffer).takeIf { it >= 0 }?.let { read + it } else null }.last()
                }
            stream.close()
            // A file of exactly the limit is refused as too big; a size of 0 is reported as an
            // empty file.
            if (available >= limit) {
                showFileSizeError(true)
                return
            } else if (available <= 0) {
                showFileSizeError(false)
                return
            }
        }
        // Reached both after passing the size checks and when the stream could not be opened.
        uploadOrPromptType(uri)
    }

    private fun showFileTypeNotAllowed() {
        activity?.let {
            AlertDialog.Builder(it, R.style.AppDialog)
                    .setTitle(R.string.attachment_file_not_allowed)
                    .setMessage(R.string.attachment_file_not_allowed_desc)
                    .setPositiveButton(R.string.try_again) {
                        dialog: DialogInterface, which: Int ->
                        dialog.dismiss()
                        // Try again reopens the chooser directly.
                        openFileChooser()
                    }.setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setCancelable(true)
                    .show()
        }
    }

    private fun openFileChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        val chooser = Intent.createChooser(intent, "Choose a file")
        // 1007 is the request code matched in onActivityResult.
        startActivityForResult(chooser, 1007)
    }

    private fun openCamera() {
        // The photo Uri goes through the same size and type checks as a chosen file.
        taskAttachmentsRouter.takePhoto(this) { selectedUri ->
            DialogHelper.show(this, CameraPhotoDialog.newInstance())
            handleSelectedUri(selectedUri)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled chooser, another request code or a result with no data Uri is ignored.
        if (requestCode == 1007 && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                handleSelectedUri(uri)
            }
        }
    }

    private fun showDownloadDialog() {
        // Only one download dialog exists at a time.
        if (progressDialog != null) return
        activity?.let { activity ->
            progressDialog = AlertDialog.Builder(activity, R.style.AppDialog)
                    .setView(R.layout.layout_progress)
                    .setTitle(R.string.downloading_task_attachment)
                    .setMessage(R.string.downloading_task_attachment_preparing)
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        taskAttachmentsPresenter.cancelDownload()
                        // The presenter is told to cancel first, then the dialog and its view
                        // references are cleared.
                        dismissDownloadDialog()
                    }.setCancelable(false)
                    .show()
            // These views come from the dialog's layout, so they can only be found after show().
            progressBar = progressDialog?.findViewById(R.id.progressBar)
            percentageTextView = progressDialog?.findViewById(R.id.percentageTextView)
        }
    }

    private fun dismissDownloadDialog() {
        progressDialog?.dismiss()
        progressDialog = null
        progressBar = null
        percentageTextView = null
    }

    private fun updateDownloadProgress(progress: Int) {
        // Clearing the message removes the preparing text once progress arrives; 42 shows as
        // "42%".
        progressDialog?.setMessage(null)
        progressBar?.setProgress(progress)
        percentageTextView?.let {
            it.text = String.format("%d%%", progress)
        }
    }

    override fun onResume() {
        super.onResume()
        registerUploadReceiver()
        // Enables again the buttons that their click listeners disabled.
        requireView().findViewById<Button>(ViewIds.addAttachmentButton).isEnabled = true
        requireView().findViewById<ImageButton>(ViewIds.openCameraButton).isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        unregisterUploadReceiver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The views and listeners are set up before the first load, so its callbacks find them
        // ready.
        setupViews()
        setupSwipeRefresh()
        loadAttachments()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to come first: attachView and attach below read the injected fields.
        component.inject(this)
        super.onCreate(savedInstanceState)
        taskAttachmentsPresenter.attachView(this)
        taskAttachmentsRouter.attach(this)
    }

    override fun onTaskAttachmentInsertedOrUpdated(position: Int, change: TaskAttachmentChange) {
        // An empty list shows the no-attachments warning, whatever the change was.
        if (taskAttachmentsPresenter.taskAttachments.isEmpty()) {
            context?.let { context ->
                showWarningState(context.resources.getString(R.string.no_attachment_found))
            }
            return
        }
        // After a loading or warning state the adapter is null, so a new one is built before it is
        // notified.
        if (requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).adapter == null) {
            setupRecyclerView()
        }
        showContentState()
        requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).adapter?.let {
            when (change) {
                TaskAttachmentChange.INSERTED -> {
                    it.notifyItemInserted(position)
                    // If the adapter does not yet count the new row, the scroll is tried again 500
                    // ms later.
                    if (it.itemCount > position) {
                        requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).smoothScrollToPosition(position)
                    } else {
                        try {
                            Handler().postDelayed(InsertRetryRunnable(it, this, change, position), 500)
                        } catch (exception: Exception) {
                            LoggerDelegate.emitter?.invoke(exception)
                        }
                    }
                }
                TaskAttachmentChange.UPDATED -> {
                    it.notifyItemChanged(position)
                }
                TaskAttachmentChange.REMOVED -> {
                    // The rows after the removed one are rebound, so each answers for its new
                    // position (and a new first row gets the first row's padding).
                    it.notifyItemRemoved(position)
                    // For example, if the adapter has 4 items after removing position 1, rows 1 to
                    // 3 are rebound.
                    it.notifyItemRangeChanged(position, it.itemCount - position)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Posted when an inserted row was not yet counted by the adapter. It scrolls once the captured
     * adapter counts it; otherwise, if the list has any adapter, it runs the whole insert handling
     * again, which can post another retry.
     */
    class InsertRetryRunnable(private val adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>, private val fragment: TaskAttachmentsFragment, private val change: TaskAttachmentChange, private val position: Int) : Runnable {
        override fun run() {
            // Does nothing once the fragment is no longer added.
            if (!fragment.isAdded) return
            if (adapter.itemCount > position) {
                fragment.requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).smoothScrollToPosition(position)
                return
            }
            // The adapter may have been replaced since the retry was posted, so the current one is
            // checked.
            val newAdapter = fragment.requireView().findViewById<RecyclerView>(ViewIds.attachmentsRecyclerView).adapter
            if (newAdapter != null) {
                fragment.onTaskAttachmentInsertedOrUpdated(position, change)
            }
        }
    }

    /**
     * Chooses a specific message for some error codes; any other code gives -1, which makes
     * showErrorDialog build the message from the error itself.
     */
    class DownloadErrorRunnable(private val fragment: TaskAttachmentsFragment, private val errorMessage: ErrorMessage) : Runnable {
        override fun run() {
            // Does nothing once the fragment is no longer added.
            if (!fragment.isAdded) return
            val errorMessageInt: Int = when (errorMessage.code) {
                // Two of the listed codes map to the same quarantine message.
                90154522 -> {
                    R.string.task_attachment_quarantine
                }
                74125313 -> {
                    R.string.task_attachment_unknown_error
                }
                26951572 -> {
                    R.string.task_attachment_quarantine
                }
                else -> {
                    -1
                }
            }
            fragment.showErrorDialog(errorMessage, R.string.failed_download_task_attachment, errorMessageInt)
        }
    }

    /**
     * The chosen item is read by its label: the delete label deletes, and any other item flips the
     * include flag. For example, include true shows exclude, which calls includeTaskAttachment
     * with false.
     */
    class AttachmentOptionsListener(private val items: Array<String>, private val include: Boolean, private val fragment: TaskAttachmentsFragment, private val taskAttachment: TaskAttachment) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val deleteLabel = fragment.resources.getString(R.string.delete)
            if (items[which] == deleteLabel) {
                fragment.taskAttachmentsPresenter.deleteTaskAttachment(taskAttachment)
            } else {
                fragment.taskAttachmentsPresenter.includeTaskAttachment(taskAttachment, !include)
            }
        }
    }

    private fun showAttachmentOptions(taskAttachment: TaskAttachment) {
        activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.attachment_options)

            val include = taskAttachment.include
            val items = mutableListOf<Int>()
            // The include or exclude item is offered only when the presenter allows it, so the
            // list has one or two entries, with delete always last.
            if (taskAttachmentsPresenter.canTaskAttachmentBeIncluded(taskAttachment)) {
                items.add(
                        when (include) {
                            true -> R.string.exclude
                            else -> R.string.include
                        })
            }
            items.add(R.string.delete)

            val mappedItems = items.map {
                // The labels are resolved here so the listener can compare them with the delete
                // string.
                builder.context.resources.getString(it)
            }.toTypedArray()
            builder.setItems(mappedItems, AttachmentOptionsListener(mappedItems, include, this, taskAttachment))

            builder.show()
        }
    }

    override fun onDeleteTaskAttachmentError(errorMessage: ErrorMessage) {
        showErrorDialog(errorMessage, R.string.failed_delete_attachment)
    }

    override fun onIncludeTaskAttachmentError(errorMessage: ErrorMessage, taskAttachment: TaskAttachment) {
        showErrorDialog(errorMessage,
                when (taskAttachment.include) {
                    true -> R.string.failed_exclude_attachment
                    else -> R.string.failed_include_attachment
                })
    }

    /**
     * The message is chosen in this order: a specific string passed in; then 600 as the
     * unknown-error string formatted with the code; 601 and 602 as their fixed strings; 429 as the
     * error's own text; and for any other code, the error's text, a new line and the error_code
     * string formatted with the code.
     */
    private fun showErrorDialog(errorMessage: ErrorMessage, @StringRes titleRes: Int, @StringRes errorMessageInt: Int = -1) {
        activity?.let { activity ->
            val message: String
            // Only read in the 600 to 602 branch below.
            var realErrorMessageInt: Int = when (errorMessage.code) {
                601 -> R.string.internet_error
                602 -> R.string.connection_timeout
                600 -> R.string.unknown_error
                else -> {
                    errorMessage.code
                }
            }

            when {
                errorMessageInt != -1 -> {
                    message = resources.getString(errorMessageInt)
                }
                else -> {
                    when (errorMessage.code) {
                        in 600..602 -> {
                            when (errorMessage.code) {
                                600 -> {
                                    message = resources.getString(realErrorMessageInt, errorMessage.code)
                                }
                                else -> {
                                    message = resources.getString(realErrorMessageInt)
                                }
                            }
                        }
                        429 -> {
                            message = errorMessage.message
                        }
                        else -> {
                            val errorCodeFormat = resources.getString(R.string.error_code)
                            val errorInfo = String.format(errorCodeFormat, errorMessage.code)
                            // For example, code 500 with the text "Server error" shows "Server
                            // error" and then the formatted code line.
                            message = errorMessage.message + "\n$errorInfo"
                        }
                    }
                }
            }

            AlertDialog.Builder(activity, R.style.AppDialog)
                    .setTitle(titleRes)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setCancelable(true)
                    .show()
        }
    }

    private fun uploadAttachment(uri: Uri, include: Boolean){
        // The upload runs in the service; its progress comes back through uploadReceiver.
        TaskAttachmentUploadService.Starter.uploadSingleTaskAttachment(tproApplication(), taskAttachmentsPresenter.taskId, uri, include)
    }

    private fun uploadOrPromptType(uri: Uri) {
        val contentResolver = context?.contentResolver
        contentResolver?.let {
            // A MIME type containing audio or video is refused, one containing pdf asks whether to
            // include it, and anything else, or an unknown type, is uploaded with include false;
            // "image/jpeg" is uploaded directly.
            val type = contentResolver.getType(uri)
            type?.let {
                if (it.contains("audio") || it.contains("video")) {
                    showFileTypeNotAllowed()
                    return
                } else if (it.contains("pdf")) {
                    showIncludeDialog("PDF") { include ->
                        uploadAttachment(uri, include)
                    }
                    return
                }
            }
        }
        uploadAttachment(uri, false)
    }

    /**
     * The dialog can't be cancelled by tapping outside it: the positive button passes true, the
     * negative button false, and the neutral button closes it without uploading. The block runs
     * only if the fragment is still added.
     */
    private fun showIncludeDialog(type: String, block: (include: Boolean) -> Unit) {
        activity?.let {
            val string = it.resources.getString(R.string.include_in_the_document_desc, type)
            AlertDialog.Builder(it, R.style.AppDialog)
                    .setTitle(R.string.include_in_the_document)
                    .setMessage(string)
                    .setPositiveButton(R.string.include_positive) { dialog, _ ->
                        dialog.dismiss()
                        if(isAdded) {
                            block.invoke(true)
                        }
                    }
                    .setNegativeButton(R.string.include_negative) { dialog, _ ->
                        dialog.dismiss()
                        if(isAdded) {
                            block.invoke(false)
                        }
                    }
                    .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setCancelable(false)
                    .show()
        }
    }

    private fun showFileSizeError(overLimit: Boolean) {
        activity?.let {
            // Both the too-big and the empty title show the same message, with the limit formatted
            // by formatFileSize.
            val maxSize = formatFileSize(15728640L)
            val string = it.resources.getString(R.string.file_too_big_desc, maxSize)
            val titleRes = when (overLimit) {
                true -> R.string.file_too_big
                else -> R.string.file_empty
            }
            AlertDialog.Builder(it, R.style.AppDialog)
                    .setTitle(titleRes)
                    .setMessage(string)
                    .setPositiveButton(R.string.try_again) { dialog, _ ->
                        dialog.dismiss()
                        // Try again reopens the chooser, as in the type error dialog.
                        openFileChooser()
                    }
                    .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setCancelable(true)
                    .show()
        }
    }

}
