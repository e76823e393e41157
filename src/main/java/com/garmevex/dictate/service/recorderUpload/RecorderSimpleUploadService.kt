/*
 * Uploads a recording identified by a uuid from the start intent. The upload component is built
 * once, cached in a field, and used to inject the interactor in onCreate. onCreate also goes
 * foreground on API 26 and above with a recorder-channel notification titled with the service
 * name. Each start with a uuid configures the interactor with the master file directory, the uuid
 * and an old task id before running it.
 */
package com.garmevex.dictate.service.recorderUpload

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.di.component.UploadComponent
import com.garmevex.dictate.di.component.SimpleUploadComponentFactory
import com.garmevex.dictate.di.module.SimpleUploadModule
import com.garmevex.dictate.rules.domain.interactor.SimpleUploadInteractor
import com.garmevex.dictate.util.FileDirectories
import com.garmevex.dictate.notification.NotificationChannels
import javax.inject.Inject

class RecorderSimpleUploadService : Service() {

  @Inject lateinit var simpleUploadInteractor: SimpleUploadInteractor

  override fun onBind(intent: Intent?): Nothing? {
    return null
  }

  private var component: UploadComponent? = null

  /**
   * The first call builds and stores the component, and later calls return the cached instance.
   */
  private fun getComponent(): UploadComponent? {
    if (component == null) {
      component = SimpleUploadComponentFactory.builder()
          .appComponent(AppComponentHolder.from(this).appComponent())
          .uploadModule(SimpleUploadModule())
          .build()
    }
    return component
  }

  override fun onCreate() {
    getComponent()?.inject(this)
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // With no application context, onCreate returns before going foreground.
      val context = applicationContext ?: return
      NotificationChannels.ensureChannel(context, "com.garmevex.notifications.recorder")
      val serviceName = context.getString(R.string.recording_upload_service)
      val title = context.getString(R.string.app_running, serviceName)
      startForeground(
          3,
          Notification.Builder(context, "com.garmevex.notifications.recorder")
              .setContentTitle(title)
              .setAutoCancel(true)
              .build()
      )
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Without a uuid, no upload runs and the service is not stopped here.
    if (intent == null || !intent.hasExtra("uuid")) return super.onStartCommand(intent, flags, startId)
    simpleUploadInteractor.setMasterFileDir(FileDirectories.masterFileDir(applicationContext))
    simpleUploadInteractor.setUuid(intent.getStringExtra("uuid"))
    // An absent oldTaskId extra becomes -1.
    simpleUploadInteractor.setOldTaskId(intent.getIntExtra("oldTaskId", -1))
    // The service stops once the upload of the latest start has ended.
    simpleUploadInteractor.execute { stopSelf(startId) }
    // A killed process is not restarted with a null intent.
    return START_NOT_STICKY
  }
}
