package com.garmevex.dictate.ui.biometric

import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.FragmentActivity

/**
 * Fingerprint checks and authentication over FingerprintManagerCompat. The callbacks arrive on
 * the main thread.
 */
class BiometricManager private constructor(private val fingerprintManager: FingerprintManagerCompat) {

    fun isHardwareDetected(): Boolean = fingerprintManager.isHardwareDetected

    fun hasEnrolledFingerprints(): Boolean = fingerprintManager.hasEnrolledFingerprints()

    /**
     * Listens for a finger until one is recognised (onSuccess) or the sensor gives up or the
     * signal is cancelled (onError). A finger that is not recognised keeps the listening on.
     */
    fun authenticate(
        crypto: FingerprintManagerCompat.CryptoObject,
        cancel: CancellationSignal,
        onSuccess: (FingerprintManagerCompat.AuthenticationResult) -> Unit,
        onError: (Error) -> Unit
    ) {
        fingerprintManager.authenticate(crypto, 0, cancel, object : FingerprintManagerCompat.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                onSuccess(result)
            }

            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                onError(Error(errString?.toString()))
            }
        }, null)
    }

    companion object {
        /** Null when there is no activity. */
        fun get(activity: FragmentActivity?): BiometricManager? =
            activity?.let { BiometricManager(FingerprintManagerCompat.from(it)) }
    }
}
