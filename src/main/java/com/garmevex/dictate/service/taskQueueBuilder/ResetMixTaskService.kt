/*
 * A service remixes the recording named by a "uuid" extra and, when the mix succeeds, starts
 * RecorderUploadService to upload it. onCreate injects the mixer builder and, on Android O and
 * later, moves the service to the foreground with a data-sync notification. onStartCommand builds
 * an interactor for the uuid, configures it from FeatureFlags and runs it with a callback. The
 * error callback, the success callback and any exception during setup all report the uuid as
 * completed to the builder and stop the service.
 */
package com.garmevex.dictate.service.taskQueueBuilder

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.di.component.MixComponent
import com.garmevex.dictate.di.component.MixComponentFactory
import com.garmevex.dictate.di.module.MixModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.interactor.mixer.RecordingMixerInteractor
import com.garmevex.dictate.rules.domain.interactor.mixer.builder.RecordingMixerInteractorBuilder
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.FileDirectories
import com.garmevex.dictate.notification.NotificationChannels
import javax.inject.Inject

class ResetMixTaskService : Service() {

    @field:Inject
    lateinit var recordingMixerInteractorBuilder: RecordingMixerInteractorBuilder

    private val component: MixComponent by lazy {
        MixComponentFactory
            .builder()
            .appComponent(AppComponentHolder.from(this).appComponent())
            .mixModule(MixModule())
            .build()
    }

    /**
     * The Nothing? return type means this method can only ever return null, so binding is not
     * offered.
     */
    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * NewApi is suppressed because the channel-based Notification.Builder needs API 26, and the
     * code guards that call with an SDK check.
     */
    @SuppressLint("NewApi")
    override fun onCreate() {
        component.inject(this)

        // Below O, the service runs in the background without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext?.let { context ->
                NotificationChannels.ensureChannel(context, "com.garmevex.notifications.sync")
                val text = context.getString(
                    R.string.default_service_running_background,
                    context.getString(R.string.data_sync)
                )
                val notification = Notification.Builder(context, "com.garmevex.notifications.sync")
                    .setContentTitle(text)
                    .setAutoCancel(true)
                    .build()

                startForeground(1, notification)
            }
        }
        // super.onCreate runs after injection and after the foreground start.
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent ends the command with no mix started.
        intent ?: return Service.START_NOT_STICKY

        val recordingUUID = intent.getStringExtra("uuid")
        // A missing or empty uuid returns before any interactor is built.
        if (recordingUUID.isNullOrEmpty()) return Service.START_NOT_STICKY

        try {
            val directory = FileDirectories.getStorageDirectory(AppComponentHolder.from(this@ResetMixTaskService))
            // The builder may return null; the safe calls then skip both the configuration and the
            // execution.
            val interactor = recordingMixerInteractorBuilder.buildRecordingMixerInteractor(recordingUUID)
            // The output format, encoder and quality come from FeatureFlags; this call only
            // configures the mix, and execute below runs it.
            interactor?.mixRecording(
                recordingUUID,
                directory,
                FeatureFlags.mixOutputFormat(),
                FeatureFlags.mixEncoder(), true, FeatureFlags.mixQuality()
            )
            interactor?.execute(object : RecordingMixerInteractor.Callback {

                // Exceptions reported here are passed to the logging emitter if one is set, and
                // the service keeps running.
                override fun notifyException(e: Exception) {
                    LoggerDelegate.emitter?.invoke(e)
                }

                override fun onRecordingMixStarted(uuid: String) {
                }

                // The error code is ignored; the uuid is marked completed before the service
                // stops.
                override fun onRecordingMixError(errorCode: Int, uuid: String) {
                    recordingMixerInteractorBuilder.mixCompleted(uuid)
                    stopSelf()
                }

                override fun onRecordingMixed(uuid: String) {
                    // The uuid is marked completed before the "AddUpload" intent hands it on to
                    // the upload service.
                    recordingMixerInteractorBuilder.mixCompleted(uuid)
                    val intentService = Intent(
                        AppComponentHolder.from(this@ResetMixTaskService),
                        RecorderUploadService::class.java
                    )
                    intentService.action = "AddUpload"
                    intentService.putExtra("uuid", uuid)

                    // From Android O on, startForegroundService is used so the upload service may
                    // start while this app is in the background; both branches then stop this
                    // service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        applicationContext.startForegroundService(intentService)
                        stopSelf()
                    } else {
                        applicationContext.startService(intentService)
                        stopSelf()
                    }
                }
            })
        } catch (e: Exception) {
            // An exception while building or running the mix still marks the uuid completed before
            // it is logged, and the service stops.
            recordingMixerInteractorBuilder.mixCompleted(recordingUUID)
            LoggerDelegate.emitter?.invoke(e)
            stopSelf()
        }

        // This value is returned for every intent that gets this far, whether or not a mix
        // callback has fired yet.
        return Service.START_NOT_STICKY
    }
}
