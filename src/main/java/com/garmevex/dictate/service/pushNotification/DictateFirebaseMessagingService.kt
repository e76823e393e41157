/*
 * Handles Firebase messages and token refreshes. Each incoming message goes either to the Intercom
 * client, when that client recognises it, or to MonitorDataSender. A new non-blank token causes
 * injection of the presenter. The presenter then gets a one-shot view that releases it after
 * either outcome, and it receives the token with device details before the token is also sent to
 * Intercom. The dependency component and the Intercom client are both built lazily on first use.
 */
package com.garmevex.dictate.service.pushNotification

import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.di.component.MessagingServiceComponent
import com.garmevex.dictate.di.component.DictateComponentFactory
import com.garmevex.dictate.di.module.IntercomModule
import com.garmevex.dictate.device.DeviceInfo
import com.garmevex.dictate.monitor.data.MonitorDataSender
import com.garmevex.dictate.rules.presenter.FirebaseInstanceIdPresenter
import io.intercom.android.sdk.push.IntercomPushClient
import javax.inject.Inject

class DictateFirebaseMessagingService : FirebaseMessagingService() {

  /**
   * Built only on first access, which happens in onNewToken, so handling a message never builds
   * it.
   */
  private val component: Lazy<MessagingServiceComponent> = lazy {
    DictateComponentFactory.builder()
        .appComponent(AppComponentHolder.from(this).appComponent())
        .intercomModule(IntercomModule())
        .build()
  }
  private val intercomClient: Lazy<IntercomPushClient> = lazy { IntercomPushClient() }
  /**
   * Stays null until onNewToken injects it, and is set back to null by either view callback.
   */
  @Inject
  @JvmField
  var presenter: FirebaseInstanceIdPresenter? = null

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    super.onMessageReceived(remoteMessage)
    val data = remoteMessage.data

    when {
      // Checked first, so payloads that Intercom recognises never reach MonitorDataSender.
      intercomClient.value.isIntercomPush(data) -> handleIntercomPush(data)
      else -> MonitorDataSender.send(this.applicationContext, data, remoteMessage)
    }
  }

  override fun onNewToken(firebaseToken: String) {
    super.onNewToken(firebaseToken)
    // A blank token returns before injection, so neither the presenter nor Intercom receives it.
    if (firebaseToken.isBlank()) return

    // Must run before setView, or presenter is still null and every presenter?. call below is
    // skipped.
    component.value.inject(this)

    // The presenter is released once the token update has finished either way
    presenter?.setView(object : FirebaseInstanceIdPresenter.FirebaseIdView {
      override fun updated() {
        presenter?.invalidate()
        presenter?.setView(null)
        presenter = null
      }

      override fun showNoUserFound() {
        presenter?.invalidate()
        presenter?.setView(null)
        presenter = null
      }
    })

    // The view is set before update so the callbacks have a target; the SDK level goes as text,
    // for example "33" on API 33, and the Intercom send follows at once whatever the presenter's
    // outcome.
    presenter?.update("com.garmevex.cappagh.dictate", firebaseToken, DeviceInfo.deviceId(applicationContext), Build.VERSION.SDK_INT.toString())
    sendTokenToIntercom(firebaseToken)
  }

  private fun handleIntercomPush(data: Map<String, String>) {
    intercomClient.value.handlePush(application, data)
  }

  private fun sendTokenToIntercom(token: String) =
      intercomClient.value.sendTokenToIntercom(application, token)

}
