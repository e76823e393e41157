package com.garmevex.dictate.phone

/**
 * Told when the phone starts and stops ringing (or a call starts and ends).
 */
interface PermissionListenerWrapper {

    fun notifyPhoneRinging()

    fun notifyPhoneStoppedRinging()
}
