/*
 * Shows the user's draft tasks, or a placeholder when there are none, and routes taps on them back
 * to a DraftPresenter. The presenter is injected in onCreate and attached with this fragment as
 * its view. It then calls back through onTasksLoaded, onTasksEmpty and showPlaceholder, which
 * switch between the list container and the placeholder. The adapter is built once on the first
 * load, and later loads only hand it the new task list. When a recording finishes mixing,
 * RecorderUploadService is started to upload it, and draft counts and upload status go to the
 * parent tab when the parent is a HomeFragment.
 */
package com.garmevex.dictate.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.style.TextAppearanceSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.SimpleItemAnimator
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.task.adapter.DraftTaskAdapter
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.FileDirectories
import com.garmevex.dictate.common.widget.decoration.DividerItemDecoration
import com.garmevex.dictate.di.component.DaggerDraftComponent
import com.garmevex.dictate.di.component.DraftComponent
import com.garmevex.dictate.di.module.AppModule
import com.garmevex.dictate.di.module.PresenterModule
import com.garmevex.dictate.tproApplication
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.presenter.DraftPresenter
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import com.garmevex.dictate.ui.activity.HomeActivity
import com.garmevex.dictate.ui.dialog.DeleteTaskDialog
import com.garmevex.dictate.ui.dialog.TaskDraftDialog
import com.garmevex.dictate.ui.fragment.callback.ApprovalActions
import com.garmevex.dictate.ui.fragment.listener.ApprovalTaskClickListener
import com.garmevex.dictate.ui.fragment.listener.TaskClickListener
import com.garmevex.dictate.ui.fragment.callback.TasksTabInterface
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_draft.*

class DraftFragment : BaseFragment(), DraftPresenter.DraftView, ApprovalActions {
  // Built on first access, which is the inject call in onCreate, so the component is created once
  // per fragment instance.
  private val injector: DraftComponent by lazy {
    val builder = DaggerDraftComponent.builder()
    builder.appComponent(tproApplication().appComponent())
    builder.appModule(AppModule(tproApplication()))
    builder.presenterModule(PresenterModule())
    builder.build()
  }

  // Reused buffer for getLocationOnScreen, where index 0 receives x and index 1 receives y. For
  // example, a row at (0, 540) opens the options dialog at that point. It is overwritten on every
  // priority click.
  private val location: IntArray = IntArray(2)

  // Assigned only when the parent is a HomeFragment and cleared on detach and destroy. While it is
  // null, draft-count and upload-status updates are skipped.
  private var tasksTabInterface: TasksTabInterface? = null

  // Filled by injector.inject in onCreate and null until then, which ready() reports.
  @Inject
  @JvmField
  var presenter: DraftPresenter? = null

  // A row tap looks up the task at that adapter position and opens the recorder for its uuid.
  // Nothing happens if the presenter has no task there or the host activity is null.
  private val itemClickListener: ApprovalTaskClickListener = (object : ApprovalTaskClickListener {
    override fun onTaskClick(position: Int, item: View) {
      val task = this@DraftFragment.presenter?.getTask(position)
      if (task == null) {
        return
      } else {
        val activity = getActivity() as HomeActivity?
        if (activity != null) {
          activity.openRecorder(task.uuid)
          return
        }
        return
      }
    }
  })

  // Records the item's on-screen position, then opens the draft's options there (priority,
  // discard after a confirmation, send).
  private val taskClickListener = object : TaskClickListener {
    override fun onPlayClick(position: Int) {}

    // index selects the task from the presenter, and the click is ignored when there is none.
    override fun onPriorityClick(index: Int, position: Int, itemView: View, button: View) {
      val task = this@DraftFragment.presenter?.getTask(index) ?: return
      itemView.getLocationOnScreen(location)
      // The observer is bound to viewLifecycleOwner, so dialog actions stop being delivered once
      // the fragment's view is destroyed.
      dialogHelper.openTaskDraft(location[0], location[1], task.priority, true, viewLifecycleOwner, Observer { action ->
        when (action) {
          is TaskDraftDialog.Companion.Action.SetPriority -> presenter?.updatePriority(task, action.priority)
          is TaskDraftDialog.Companion.Action.Delete -> {
            // The options dialog is closed first so the discard confirmation is the only one on
            // screen.
            dialogHelper.dismissDialog()
            showDiscardDialog(task)
          }
          is TaskDraftDialog.Companion.Action.Send -> presenter?.sendTask(task)
        }
      })
    }
  }

  override fun getLayoutResId(): Int =
    R.layout.fragment_draft

  // The draft is deleted only from the confirmation observer. The Int it receives is not
  // inspected, so any emission deletes the task.
  private fun showDiscardDialog(task: Task) {
    DialogHelper.show(this, DeleteTaskDialog.newInstance())
    this.dialogHelper.showConfirmation(
            this.resources.getString(R.string.discard_draft), 
            this.resources.getString(R.string.discard_draft_desc), 
            this, Observer<Int> { this.presenter?.deleteTask(task) })
  }

  override fun onTabDeselected() {
    // Nothing to do for drafts.
  }

  override fun showPlaceholder() {
    // Guarded by isAdded because reading resources from a detached fragment throws.
    if (this.isAdded) {
      container?.visibility = View.GONE
      placeholderView.showMessages(this.resources.getString(R.string.no_draft_task), this.resources.getString(R.string.save_draft_message))
    }
  }

  override fun getFileDir(): String {
    return FileDirectories.getFileDir(tproApplication())
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The parent is cast to TasksTabInterface only after checking that it is a HomeFragment.
    if (this.parentFragment is HomeFragment) {
      this.tasksTabInterface = this.parentFragment as TasksTabInterface
    }
  }

  override fun onCreate(bundle: Bundle?) {
    // Injection must run before attachView, or presenter is still null and the fragment is never
    // attached as its view.
    this.injector.inject(this)
    super.onCreate(bundle)
    this.presenter?.attachView(this)
  }

  override fun onDestroy() {
    this.tasksTabInterface = null
    // The parent callback is dropped before the presenter is torn down, so late callbacks cannot
    // reach the tab.
    this.presenter?.destroy()
    super.onDestroy()
  }

  override fun onDetach() {
    this.tasksTabInterface = null
    super.onDetach()
  }

  override fun onPause() {
    this.presenter?.pause()
    super.onPause()
  }

  override fun onRecordingMixError(abortCount: Int) {
    // Only a HomeActivity host shows the mix-aborted message, and any other host ignores the
    // error.
    val activity = getActivity() as? HomeActivity
    if (activity != null) {
      activity.showMixAborted()
    }
  }

  override fun onRecordingMixStarted(uuid: String) {
    this.tasksTabInterface?.onUploadStatus(true)
  }

  override fun onRecordingMixedToUpload(uuid: String) {
    val activity = getActivity() as? HomeActivity
    if (activity != null) {
      // The application context starts the foreground service, so the upload start does not depend
      // on this activity staying alive. The service reads the "AddUpload" action and the uuid
      // extra.
      val serviceIntent = Intent(activity.applicationContext, RecorderUploadService::class.java)
      serviceIntent.action = "AddUpload"
      serviceIntent.putExtra("uuid", uuid)
      ContextCompat.startForegroundService(activity.applicationContext, serviceIntent)
    }
  }

  override fun onResume() {
    super.onResume()
    // The presenter resumes after super.onResume, and the screen is then reported to analytics as
    // "Draft screen".
    this.presenter?.resume()
    AnalyticsTracker.trackScreen(this.getActivity(), "Draft screen")
  }

  override fun onTaskQueueDeleted() {
    val activity = getActivity() as? HomeActivity
    if (activity != null) {
      activity.showDraftDeleted()
    }
  }

  // Three outcomes follow. An empty task list shows the placeholder and a count of 0. A non-empty
  // list is handled as a load. A null list (no presenter or no tasks yet) hides both the container
  // and the placeholder.
  override fun onTasksEmpty() {
    if (this.isAdded) {
      val tasks = this.presenter?.tasks
      if (tasks != null) {
        if (tasks.isEmpty()) {
          container?.visibility = View.GONE
          placeholderView?.showMessages(this.resources.getString(R.string.no_draft_task), this.resources.getString(R.string.save_draft_message))
          this.tasksTabInterface?.updateDraftCount(0)
        } else {
          this.onTasksLoaded()
        }
      } else {
        container?.visibility = View.GONE
        placeholderView?.hide()
      }
    }
  }

  override fun onTasksLoaded() {
    // The draft count is sent even when the fragment is not added, because only the view work
    // below needs an attached fragment and an existing container.
    val tasks = this.presenter?.tasks
    if (tasks != null) {
      this.tasksTabInterface?.updateDraftCount(tasks.size)
    }

    val activity = getActivity()
    if (activity != null && this.isAdded && container != null) {
      container?.visibility = View.VISIBLE
      placeholderView?.hide()
      val currentAdapter = recyclerView?.adapter
      // An existing adapter means setup already ran. Returning here only swaps the tasks and keeps
      // the divider decoration from being added again on every load.
      if (currentAdapter != null) {
        val loadedTasks = this.presenter?.tasks
        if (loadedTasks != null) {
          (currentAdapter as? DraftTaskAdapter)?.setTasks(loadedTasks)
        }
        return
      }

      // The divider is laid out using the task_height dimension as the row height.
      recyclerView?.addItemDecoration(DividerItemDecoration(activity, R.drawable.recycler_view_queue_divider, activity.resources.getDimensionPixelOffset(R.dimen.task_height)))

      val res = activity.resources
      // Spans and strings are resolved once here and passed to the adapter, so rows do not look
      // them up while binding.
      val taskTitle = TextAppearanceSpan(this.context, R.style.TaskTitle)
      val numberSpan = TextAppearanceSpan(this.context, R.style.TaskVidDob)
      val noName = res.getString(R.string.no_name)
      val tryAgain = res.getString(R.string.try_again)
      val preparingUpload = res.getString(R.string.preparing_upload)
      val bufferingPlayback = res.getString(R.string.buffering_playback)
      val pendingUpload = res.getString(R.string.pending_upload)
      val unavailableAudio = res.getString(R.string.unavailable_audio)
      val today = res.getString(R.string.today)
      val taskAdapter = DraftTaskAdapter(activity, taskClickListener, itemClickListener, taskTitle, numberSpan, noName, tryAgain, preparingUpload, bufferingPlayback, pendingUpload, unavailableAudio, today)
      val loadedTasks = this.presenter?.tasks
      if (loadedTasks != null) {
        taskAdapter.setTasks(loadedTasks)
      }

      // Must be set before the adapter is attached, because RecyclerView throws if stable ids
      // change once observers are registered.
      taskAdapter.setHasStableIds(true)
      recyclerView.adapter = taskAdapter
      // StickyLayoutManager receives the adapter so it can ask which rows act as sticky headers.
      recyclerView.layoutManager = StickyLayoutManager(this.context, taskAdapter)
      val itemAnimator = recyclerView.itemAnimator
      (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }
  }

  override fun opusComplexity(): OpusComplexity {
    return FeatureFlags.getOpusComplexity()
  }

  override fun ready(): Boolean {
    // True once injection has produced a presenter.
    return this.presenter != null
  }

  override fun resumePresenter() {
    this.presenter?.resume()
  }

  override fun showNoUser(invalidToken: Boolean) {
    this.dialogHelper.showNoUserDialog()
  }
}
