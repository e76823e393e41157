package com.garmevex.dictate.phone

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Watches the phone's call state: ringing or a call in progress tells the listener the phone rings;
 * back to idle tells it the ringing stopped.
 */
class PhoneStateWatcher(private val listener: PermissionListenerWrapper) {

    private val phoneStateListener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> listener.notifyPhoneRinging()
                TelephonyManager.CALL_STATE_IDLE -> listener.notifyPhoneStoppedRinging()
            }
        }
    }

    fun register(context: Context) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }
}
