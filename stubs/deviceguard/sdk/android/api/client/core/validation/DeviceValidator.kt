/*
 * Stand-in for the deviceguard device-validation SDK, whose only other end is its maker's servers
 * and which is not served. Only the members the project calls; every device validates as genuine,
 * so only the end of the validation is reported.
 */
package deviceguard.sdk.android.api.client.core.validation

import android.app.Activity

/** What a validation reports back. */
interface ValidationCallbacks {
    /** The device was found not to be genuine. */
    fun onDeviceInvalid()

    /** The validation is over. */
    fun onValidationFinished()
}

object DeviceValidator {
    @JvmStatic
    fun validate(key: String, activity: Activity, callbacks: ValidationCallbacks) {
        callbacks.onValidationFinished()
    }
}
