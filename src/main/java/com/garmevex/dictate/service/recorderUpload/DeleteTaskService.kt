/*
 * Deletes stored tasks in a service started with intent extras. onCreate injects the presenter,
 * goes foreground on API 26 and above with a notification on the sync channel, and attaches the
 * service as the presenter's view. Each start can carry a single uuid, an array of task ids, or
 * both, and each one present causes a deleteTask call. An error or a finished deletion reported
 * back through the view stops the service.
 */
package com.garmevex.dictate.service.recorderUpload

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.di.component.DeleteTaskComponent
import com.garmevex.dictate.di.component.DeleteTaskComponentFactory
import com.garmevex.dictate.di.module.DeleteTaskModule
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.presenter.DeleteTaskPresenter
import com.garmevex.dictate.util.FileDirectories
import com.garmevex.dictate.notification.NotificationChannels
import javax.inject.Inject

class DeleteTaskService : Service(), DeleteTaskPresenter.DeleteTaskView {
  @Inject
  lateinit var deleteTaskPresenter: DeleteTaskPresenter

  private val component: Lazy<DeleteTaskComponent> = lazy {
    DeleteTaskComponentFactory.builder()
        .appComponent(AppComponentHolder.from(this).appComponent())
        .deleteTaskModule(DeleteTaskModule())
        .build()
  }

  @SuppressLint("NewApi")
  override fun onCreate() {
    // Runs before attachView; without it the lateinit presenter throws
    // UninitializedPropertyAccessException.
    component.value.inject(this)
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val context = applicationContext
      // With no application context, the service runs without a foreground notification.
      if (context != null) {
        NotificationChannels.ensureChannel(context, "com.garmevex.notifications.sync")
        // Notification id 1, distinct from the 3 used by RecorderSimpleUploadService.
        startForeground(
            1,
            Notification.Builder(context, "com.garmevex.notifications.sync")
                .setContentTitle(context.getString(R.string.cleaning_app_data))
                .setAutoCancel(true)
                .build()
        )
      }
    }
    deleteTaskPresenter.attachView(this)
  }

  /**
   * Binding is not offered, so the service is only used through started intents.
   */
  override fun onBind(intent: Intent?): Nothing? {
    return null
  }

  override fun showError(errorMessage: ErrorMessage) {
    // stopSelf() without a start id stops the service even if later starts are still being
    // processed.
    stopSelf()
  }

  override fun showTaskDeleted() {
    stopSelf()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    intent?.let {
      if (intent.hasExtra("uuid")) {
        val masterFileDir = FileDirectories.masterFileDir(applicationContext)
        // A uuid extra present without a string value is passed on as "".
        val uuid = intent.getStringExtra("uuid") ?: ""
        deleteTaskPresenter.deleteTask(masterFileDir, uuid)
        // Removing the extra changes only this Intent object.
        intent.removeExtra("uuid")
      }
      if (intent.hasExtra("TasksIdToDelete")) {
        val masterFileDir = FileDirectories.masterFileDir(applicationContext)
        val taskIdToDelete = intent.getIntArrayExtra("TasksIdToDelete") ?: intArrayOf()
        deleteTaskPresenter.deleteTask(masterFileDir, taskIdToDelete)
        intent.removeExtra("TasksIdToDelete")
      }
    }
    // If the process is killed, the system does not restart the service with a null intent.
    return START_NOT_STICKY
  }
}
